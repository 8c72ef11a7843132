/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 3.1.x API), which no
 * registry here serves. Only the members the app calls: a plain View that keeps the data it is
 * given and draws each data set as a polyline, with the legend labels and the first and last
 * x label.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Draws each data set as a bare polyline scaled to the joint x and y range of all entries, with
 * only the first and last x labels; unlike the library's LineChart, it draws no y-axis labels,
 * grid lines, description text or entry circles.
 */
public class LineChart extends View {

    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getLineData() {
        return data;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        // the data is read anew on every draw
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) {
            return;
        }
        float spanX = maxX > minX ? maxX - minX : 1;
        float spanY = maxY > minY ? maxY - minY : 1;
        float textHeight = textPaint.getTextSize() * 1.5f;
        float left = getPaddingLeft();
        float top = getPaddingTop() + (legend.isEnabled() ? textHeight : 0);
        float width = getWidth() - getPaddingRight() - left;
        float height = getHeight() - getPaddingBottom() - textHeight - top;
        float density = getResources().getDisplayMetrics().density;

        float legendX = left;
        for (ILineDataSet set : data.getDataSets()) {
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = left + (e.getX() - minX) / spanX * width;
                float py = top + height - (e.getY() - minY) / spanY * height;
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, linePaint);
            if (legend.isEnabled() && set.getLabel() != null) {
                textPaint.setColor(set.getColor());
                // Legend labels go in one row along the top edge, whereas the library places the
                // legend at the bottom by default.
                canvas.drawText(set.getLabel(), legendX, getPaddingTop() + textPaint.getTextSize(), textPaint);
                legendX += textPaint.measureText(set.getLabel()) + textPaint.getTextSize();
            }
        }
        if (xAxis.isEnabled() && xAxis.getValueFormatter() != null) {
            textPaint.setColor(xAxis.getTextColor());
            float y = getHeight() - getPaddingBottom() - textPaint.getTextSize() / 3;
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(minX), left, y, textPaint);
            String last = xAxis.getValueFormatter().getFormattedValue(maxX);
            canvas.drawText(last, left + width - textPaint.measureText(last), y, textPaint);
        }
    }
}
