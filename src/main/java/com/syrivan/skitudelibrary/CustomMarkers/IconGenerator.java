/*
 * Renders a text label as a marker bitmap: a rounded bubble sized to the text, with a triangular
 * tip centred below it. setStyle picks the bubble colour and derives the text colour from it, so
 * it must be called before makeIcon for the colours to apply. Without that call the bubble is
 * white with black text. All sizes are in dp, scaled by the screen density read once in the
 * constructor.
 */
package com.syrivan.skitudelibrary.CustomMarkers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Draws map marker bitmaps: a speech bubble holding a text. Styles: 1 default, 2 white, 3 red, 4 blue,
 * 5 green, 6 purple, 7 orange.
 */
public class IconGenerator {

    private final float density;
    private int bubbleColor = Color.WHITE;
    private int textColor = Color.BLACK;

    public IconGenerator(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setStyle(int style) {
        switch (style) {
            case 3: bubbleColor = 0xffcc0000; break;
            case 4: bubbleColor = 0xff0099cc; break;
            case 5: bubbleColor = 0xff669900; break;
            case 6: bubbleColor = 0xff9933cc; break;
            case 7: bubbleColor = 0xffff8800; break;
            default: bubbleColor = Color.WHITE;
        }
        // White bubbles get black text; every coloured bubble gets white text.
        textColor = bubbleColor == Color.WHITE ? Color.BLACK : Color.WHITE;
    }

    public Bitmap makeIcon(CharSequence text) {
        String label = text == null ? "" : text.toString();
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(14 * density);
        textPaint.setColor(textColor);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float padding = 8 * density;
        float arrow = 6 * density;
        // The width never drops below three tip widths, so an empty label still has room for the
        // tip. At density 2, padding is 16 px and the tip is 12 px, so an empty label gives max(0
        // + 32, 36) = 36 px.
        float bubbleWidth = Math.max(textPaint.measureText(label) + 2 * padding, 3 * arrow);
        float bubbleHeight = fm.descent - fm.ascent + padding;
        // The bitmap height adds the tip below the bubble; both sizes are rounded up to whole
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(bubbleWidth), (int) Math.ceil(bubbleHeight + arrow), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(bubbleColor);
        canvas.drawRoundRect(new RectF(0, 0, bubbleWidth, bubbleHeight), 4 * density, 4 * density, fill);
        Path tip = new Path();
        // The tip starts one pixel inside the bubble, so no gap shows between the two shapes.
        tip.moveTo(bubbleWidth / 2 - arrow, bubbleHeight - 1);
        tip.lineTo(bubbleWidth / 2, bubbleHeight + arrow);
        tip.lineTo(bubbleWidth / 2 + arrow, bubbleHeight - 1);
        tip.close();
        canvas.drawPath(tip, fill);
        // The text is centred horizontally. Its baseline sits at half the padding minus the
        // (negative) ascent, so the top of the text starts half a padding below the bubble's top.
        canvas.drawText(label, (bubbleWidth - textPaint.measureText(label)) / 2, padding / 2 - fm.ascent, textPaint);
        return bitmap;
    }
}
