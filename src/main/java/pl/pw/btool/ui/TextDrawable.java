/*
 * Measures a single text string once, in the constructor, and fixes its bounds and intrinsic size
 * to that text. draw centres the baseline vertically within whatever bounds are current.
 */
package pl.pw.btool.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * A single line of text drawn as a drawable, e.g. beside a button's label. Its bounds are set
 * to the text size on creation, so it can be passed to setCompoundDrawables as is.
 */
public class TextDrawable extends Drawable {

    private static final float TEXT_SIZE_SP = 14f;

    private final String text;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int width;
    private final int height;

    public TextDrawable(String text) {
        this.text = text == null ? "" : text;
        paint.setColor(Color.GRAY);
        // The sp size is converted with the system display metrics, not those of any view's
        // context.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                Resources.getSystem().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Rounded up so no glyph is clipped; for example, text measuring 37.2 px gives a width of
        // 38.
        width = (int) Math.ceil(paint.measureText(this.text));
        // ascent is negative, so descent minus ascent is the full line height; for example, ascent
        // -13 and descent 4 give 17.
        height = (int) Math.ceil(fm.descent - fm.ascent);
        setBounds(0, 0, width, height);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Centres the text vertically in the bounds. With a centre of 10, ascent -13 and descent
        // 4, the baseline is 10 + 4.5 = 14.5.
        float baseline = b.centerY() - (fm.ascent + fm.descent) / 2;
        canvas.drawText(text, b.left, baseline, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because only the glyph pixels are painted.
        return PixelFormat.TRANSLUCENT;
    }
}
