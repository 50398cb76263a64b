/*
 * Holds four Android resource ids for one welcome slide: string ids for the title and subtitle, a
 * drawable id for the image and the layout id the slide inflates. They are set only in the
 * constructor, and WelcomePagerAdapter reads all four when it builds a page.
 */
package com.syrivan.skitudelibrary.WelcomeCoorp;

/** One welcome slide: title, subtitle, image and the slide's layout. */
public class CoorpWelcomeItem {

    private int titleResId;
    private int mSubtitleResId;
    private int mImageResId;
    private int layoutResId;

    public CoorpWelcomeItem(int titleResId, int subtitleResId, int imageResId, int layoutResId) {
        this.titleResId = titleResId;
        this.mSubtitleResId = subtitleResId;
        this.mImageResId = imageResId;
        this.layoutResId = layoutResId;
    }

    public int getTitleResId() { return titleResId; }

    public int getmSubtitleResId() { return mSubtitleResId; }

    public int getmImageResId() { return mImageResId; }

    public int getLayoutResId() { return layoutResId; }
}
