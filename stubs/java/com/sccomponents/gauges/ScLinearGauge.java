/*
 * Stand-in for the ScLinearGauge of the sccomponents gauges library (com.sccomponents.gauges),
 * which no registry here serves. Only the members the app calls: a plain View holding the value
 * (0..100) and text it is given, drawn as a filled bar with the first text token.
 */
package com.sccomponents.gauges;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ScLinearGauge extends View {

    private float highValue;
    private String[] textTokens = new String[0];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScLinearGauge(Context context) {
        this(context, null);
    }

    public ScLinearGauge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScLinearGauge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setHighValue(float value) {
        this.highValue = Math.max(0, Math.min(100, value));
        invalidate();
    }

    public float getHighValue() {
        return highValue;
    }

    public void setTextTokens(String[] tokens) {
        this.textTokens = tokens != null ? tokens : new String[0];
        invalidate();
    }

    public String[] getTextTokens() {
        return textTokens;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setColor(Color.rgb(0xE0, 0x60, 0x20));
        canvas.drawRect(left, top, left + (right - left) * highValue / 100f, bottom, paint);
        if (textTokens.length > 0 && textTokens[0] != null) {
            paint.setColor(Color.BLACK);
            canvas.drawText(textTokens[0], left, (top + bottom + paint.getTextSize()) / 2, paint);
        }
    }
}
