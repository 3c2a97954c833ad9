// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts), which is not
// served: draws its LineData as lines scaled into the view, with axes, grid, labels, a legend and,
// for a touched point, a cross hair and the marker view. This stand-in never pans or zooms.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.Locale;

public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    /**
     * The description is never drawn here, while the library's chart prints its description text
     * in a corner of the chart.
     */
    private Description description = new Description();
    private MarkerView marker;
    private LineData data;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.rgb(247, 189, 51);
    // Kept as given; this stand-in has no panning or zooming to switch off.
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private boolean doubleTapToZoomEnabled = true;

    /** {axis minimum, axis maximum, label step}, set by notifyDataSetChanged. */
    private float[] xScale, leftScale, rightScale;
    private final RectF content = new RectF();
    private Highlight highlight;
    private Entry highlightedEntry;
    private LineDataSet highlightedSet;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    /** Shown while the chart has no data; null shows nothing. */
    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public MarkerView getMarker() {
        return marker;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /** True without data or with data that holds no entry. */
    public boolean isEmpty() {
        return data == null || data.getEntryCount() <= 0;
    }

    /** Drops the data and any highlight. */
    public void clear() {
        data = null;
        highlight = null;
        highlightedEntry = null;
        invalidate();
    }

    /** Recomputes the axes from the data; call after the data changed. */
    public void notifyDataSetChanged() {
        if (isEmpty()) {
            highlightedEntry = null;
        } else {
            xScale = scale(data.getXMin(), data.getXMax(), xAxis);
            leftScale = scale(data.getYMin(YAxis.AxisDependency.LEFT), data.getYMax(YAxis.AxisDependency.LEFT), axisLeft);
            rightScale = scale(data.getYMin(YAxis.AxisDependency.RIGHT), data.getYMax(YAxis.AxisDependency.RIGHT), axisRight);
            // The highlight follows to the entry now nearest its x value.
            if (highlight != null) highlightNearest(highlight.getX());
        }
        invalidate();
    }

    /** Widens [min, max] to whole label steps: about labelCount labels, no step below granularity. */
    private static float[] scale(float min, float max, AxisBase axis) {
        if (max <= min) {
            min -= 1f;
            max += 1f;
        }
        double raw = Math.max((max - min) / (axis.getLabelCount() - 1), axis.getGranularity());
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = magnitude;
        for (double factor : new double[] {1, 2, 2.5, 5, 10}) {
            step = factor * magnitude;
            if (step >= raw) break;
        }
        // The range is rounded outward to whole label steps on every axis, unlike the library,
        // which keeps the x axis at the data's own range and gives each y axis 10 percent of extra
        // space above and below the data.
        return new float[] {(float) (Math.floor(min / step) * step), (float) (Math.ceil(max / step) * step), (float) step};
    }

    private float mapX(float value) {
        return content.left + (value - xScale[0]) / (xScale[1] - xScale[0]) * content.width();
    }

    private LineDataSet.Mapper mapper(YAxis.AxisDependency axis) {
        final float[] yScale = axis == YAxis.AxisDependency.LEFT ? leftScale : rightScale;
        return new LineDataSet.Mapper() {
            @Override
            public float x(float value) {
                return mapX(value);
            }

            @Override
            public float y(float value) {
                return content.bottom - (value - yScale[0]) / (yScale[1] - yScale[0]) * content.height();
            }
        };
    }

    private static String label(float value, float step) {
        int decimals = step >= 1f ? 0 : (int) Math.ceil(-Math.log10(step));
        return String.format(Locale.getDefault(), "%." + decimals + "f", value);
    }

    private float labelWidth(YAxis axis, float[] s) {
        if (!axis.isDrawLabelsEnabled()) return 0f;
        return Math.max(textPaint.measureText(label(s[0], s[2])), textPaint.measureText(label(s[1], s[2])));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(10 * dp);
        if (data == null) {
            if (noDataText != null) {
                textPaint.setColor(noDataTextColor);
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            }
            return;
        }
        if (isEmpty()) return;

        float lineHeight = textPaint.getFontSpacing();
        float legendHeight = legend.isEnabled() ? lineHeight + 4 * dp : 0f;
        float xLabels = xAxis.isDrawLabelsEnabled() ? lineHeight + 4 * dp : 0f;
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        content.set(getPaddingLeft() + 10 * dp + labelWidth(axisLeft, leftScale),
                getPaddingTop() + 10 * dp + (bottom ? 0f : xLabels),
                getWidth() - getPaddingRight() - 10 * dp - labelWidth(axisRight, rightScale),
                getHeight() - getPaddingBottom() - 10 * dp - legendHeight - (bottom ? xLabels : 0f));
        if (content.width() <= 0 || content.height() <= 0) return;

        // X grid and labels.
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (float v = xScale[0]; v <= xScale[1] + xScale[2] / 2; v += xScale[2]) {
            float x = mapX(v);
            if (xAxis.isDrawGridLinesEnabled()) {
                gridPaint(xAxis, dp);
                canvas.drawLine(x, content.top, x, content.bottom, linePaint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                canvas.drawText(label(v, xScale[2]), x, bottom ? content.bottom + lineHeight : content.top - 4 * dp - textPaint.descent(), textPaint);
            }
        }
        // Y grids and labels, left then right.
        drawYAxis(canvas, axisLeft, leftScale, YAxis.AxisDependency.LEFT, dp);
        drawYAxis(canvas, axisRight, rightScale, YAxis.AxisDependency.RIGHT, dp);
        // Axis lines.
        if (xAxis.isDrawAxisLineEnabled()) {
            axisPaint(xAxis, dp);
            float y = bottom ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, linePaint);
        }
        if (axisLeft.isDrawAxisLineEnabled()) {
            axisPaint(axisLeft, dp);
            canvas.drawLine(content.left, content.top, content.left, content.bottom, linePaint);
        }
        if (axisRight.isDrawAxisLineEnabled()) {
            axisPaint(axisRight, dp);
            canvas.drawLine(content.right, content.top, content.right, content.bottom, linePaint);
        }

        int saveId = canvas.save();
        canvas.clipRect(content);
        for (LineDataSet set : data.getDataSets()) {
            set.draw(canvas, mapper(set.getAxisDependency()), content.bottom, dp);
        }
        canvas.restoreToCount(saveId);

        if (highlightedEntry != null) {
            LineDataSet.Mapper m = mapper(highlightedSet.getAxisDependency());
            highlightedSet.drawHighlight(canvas, highlightedEntry, m, content, dp);
            if (marker != null) {
                marker.refreshContent(highlightedEntry, highlight);
                marker.draw(canvas, m.x(highlightedEntry.getX()), m.y(highlightedEntry.getY()));
            }
        }

        if (legend.isEnabled()) {
            float x = getPaddingLeft() + 10 * dp;
            float y = getHeight() - getPaddingBottom() - 10 * dp;
            textPaint.setTextAlign(Paint.Align.LEFT);
            for (LineDataSet set : data.getDataSets()) {
                textPaint.setColor(set.getColor());
                canvas.drawRect(x, y - 8 * dp, x + 8 * dp, y, textPaint);
                textPaint.setColor(xAxis.getTextColor());
                String name = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(name, x + 12 * dp, y, textPaint);
                x += 24 * dp + textPaint.measureText(name);
            }
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] s, YAxis.AxisDependency side, float dp) {
        LineDataSet.Mapper m = mapper(side);
        boolean left = side == YAxis.AxisDependency.LEFT;
        textPaint.setColor(axis.getTextColor());
        textPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (float v = s[0]; v <= s[1] + s[2] / 2; v += s[2]) {
            float y = m.y(v);
            if (axis.isDrawGridLinesEnabled()) {
                gridPaint(axis, dp);
                canvas.drawLine(content.left, y, content.right, y, linePaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                float x = left ? content.left - 4 * dp : content.right + 4 * dp;
                canvas.drawText(label(v, s[2]), x, y + textPaint.getTextSize() / 3, textPaint);
            }
        }
    }

    private void gridPaint(AxisBase axis, float dp) {
        linePaint.setColor(axis.getGridColor());
        linePaint.setStrokeWidth(axis.getGridLineWidth() * dp);
        float[] dash = axis.getGridDash();
        linePaint.setPathEffect(dash == null ? null : new DashPathEffect(new float[] {dash[0] * dp, dash[1] * dp}, dash[2] * dp));
    }

    private void axisPaint(AxisBase axis, float dp) {
        linePaint.setColor(axis.getAxisLineColor());
        linePaint.setStrokeWidth(axis.getAxisLineWidth() * dp);
        linePaint.setPathEffect(null);
    }

    /** Highlights the entry whose x value is nearest to x. */
    private void highlightNearest(float x) {
        highlightedEntry = null;
        float best = Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                float distance = Math.abs(e.getX() - x);
                if (distance < best) {
                    best = distance;
                    highlightedEntry = e;
                    highlightedSet = set;
                }
            }
        }
        highlight = highlightedEntry == null ? null : new Highlight(highlightedEntry.getX(), highlightedEntry.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEmpty() || content.width() <= 0) return super.onTouchEvent(event);
        int action = event.getActionMasked();
        // A touch always highlights the entry nearest in x over all sets, and touching it again
        // never clears it; the library's chart also weighs the y distance between sets, and a tap
        // on the entry already highlighted removes the highlight.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            highlightNearest(xScale[0] + (event.getX() - content.left) / content.width() * (xScale[1] - xScale[0]));
            invalidate();
        }
        return true;
    }
}
