/*
 * Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts), used by the tests
 * and the start command, because no registry serves the chart library. Written from the app's
 * calls: a View that keeps what it is given (data, axes with limit lines and range, legend,
 * description, marker) so a screen's state can be read back, and draws the visible sets as plain
 * lines, x scaled to the visible sets' x range and y to the left axis range (or to the visible
 * sets' y range while the axis has none). No labels, gestures or animation.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;
    private MarkerView marker;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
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

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /** The data last set, or null when none has been set or after clear(). */
    public LineData getData() {
        return data;
    }

    /** Removes the data; axes, legend and description stay as they are. */
    public void clear() {
        data = null;
        invalidate();
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    /** The stand-in has no zoom or pan to reset, so this only redraws. */
    public void fitScreen() {
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            if (set.isVisible() && set.getEntryCount() > 0) {
                xMin = Math.min(xMin, set.getXMin());
                xMax = Math.max(xMax, set.getXMax());
                yMin = Math.min(yMin, set.getYMin());
                yMax = Math.max(yMax, set.getYMax());
            }
        }
        if (xMin > xMax) {
            return;
        }
        if (!Float.isNaN(axisLeft.getAxisMinimum()) && !Float.isNaN(axisLeft.getAxisMaximum())) {
            yMin = axisLeft.getAxisMinimum();
            yMax = axisLeft.getAxisMaximum();
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float xSpan = xMax - xMin;
        float ySpan = yMax - yMin;
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            if (!set.isVisible()) {
                continue;
            }
            paint.setColor(set.getColor());
            float prevX = 0, prevY = 0;
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float px = left + (xSpan > 0 ? (e.getX() - xMin) / xSpan * width : width / 2);
                float py = top + height - (ySpan > 0 ? (e.getY() - yMin) / ySpan * height : height / 2);
                if (j > 0) {
                    canvas.drawLine(prevX, prevY, px, py, paint);
                }
                prevX = px;
                prevY = py;
            }
        }
    }
}
