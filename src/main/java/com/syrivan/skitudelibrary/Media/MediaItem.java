/*
 * Plain data holder for one media entry: five string fields with getters and setters and no
 * validation, so each field stays null until set.
 */
package com.syrivan.skitudelibrary.Media;

/** A video, photo or webcam tile. */
public class MediaItem {

    private String name;
    private String url;
    private String image_url;
    /**
     * Kept as the raw string given; nothing here parses it as a date.
     */
    private String updated;
    private String type;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getImage_url() { return image_url; }
    public void setImage_url(String image_url) { this.image_url = image_url; }

    public String getUpdated() { return updated; }
    public void setUpdated(String updated) { this.updated = updated; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
