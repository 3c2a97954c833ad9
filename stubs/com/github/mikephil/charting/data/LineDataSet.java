// Stand-in for MPAndroidChart's LineDataSet (com.github.mikephil.charting.data), which is not
// served: a list of entries and how their line is drawn. Widths are in dp.
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LineDataSet {

    public enum Mode {
        LINEAR, CUBIC_BEZIER
    }

    /** Turns entry values into pixel positions; given by the chart. */
    public interface Mapper {
        float x(float value);
        float y(float value);
    }

    private final List<Entry> entries;
    private final String label;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private Mode mode = Mode.LINEAR;
    private float cubicIntensity = 0.2f;
    private int color = Color.rgb(140, 234, 255);
    /**
     * A new set starts with a 1 dp line here; the library's LineDataSet starts at 2.5 dp.
     */
    private float lineWidth = 1f;
    private boolean drawValues = true;
    private boolean drawCircles = true;
    private boolean drawFilled;
    private int fillColor = Color.rgb(140, 234, 255);
    private int fillAlpha = 85;
    private int highLightColor = Color.rgb(255, 187, 115);
    private float highlightLineWidth = 0.5f;
    private boolean drawHorizontalHighlightIndicator = true;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public boolean addEntry(Entry e) {
        return entries.add(e);
    }

    public void clear() {
        entries.clear();
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** How far the curve bends towards its neighbours in CUBIC_BEZIER mode, 0.05 to 1. */
    public void setCubicIntensity(float intensity) {
        cubicIntensity = Math.max(0.05f, Math.min(1f, intensity));
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setDrawFilled(boolean enabled) {
        drawFilled = enabled;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    /** 0 (clear) to 255 (opaque). */
    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public void setHighlightLineWidth(float width) {
        highlightLineWidth = width;
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
        drawHorizontalHighlightIndicator = enabled;
    }

    /** Draws the fill, line, circles and values; bottom is the pixel row the fill goes down to. */
    public void draw(Canvas canvas, Mapper mapper, float bottom, float density) {
        if (entries.isEmpty()) return;
        int n = entries.size();
        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int i = 0; i < n; i++) {
            xs[i] = mapper.x(entries.get(i).getX());
            ys[i] = mapper.y(entries.get(i).getY());
        }
        Path line = new Path();
        line.moveTo(xs[0], ys[0]);
        for (int i = 1; i < n; i++) {
            if (mode == Mode.CUBIC_BEZIER) {
                int before = Math.max(i - 2, 0);
                int after = Math.min(i + 1, n - 1);
                line.cubicTo(xs[i - 1] + (xs[i] - xs[before]) * cubicIntensity,
                        ys[i - 1] + (ys[i] - ys[before]) * cubicIntensity,
                        xs[i] - (xs[after] - xs[i - 1]) * cubicIntensity,
                        ys[i] - (ys[after] - ys[i - 1]) * cubicIntensity,
                        xs[i], ys[i]);
            } else {
                line.lineTo(xs[i], ys[i]);
            }
        }
        if (drawFilled && n > 1) {
            Path fill = new Path(line);
            // The fill always runs down to the bottom of the content area, whereas the library's
            // default fill formatter fills to zero when the set has values on both sides of it.
            fill.lineTo(xs[n - 1], bottom);
            fill.lineTo(xs[0], bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            paint.setAlpha(fillAlpha);
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(lineWidth * density);
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(9 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < n; i++) {
            // Circles here are 4 dp across the radius, in the line colour and with no hole, unlike
            // the library, whose default circles are 8 dp with a 4 dp hole and take their own
            // circle colour.
            if (drawCircles) canvas.drawCircle(xs[i], ys[i], 4 * density, paint);
            if (drawValues) {
                canvas.drawText(String.format(Locale.getDefault(), "%.1f", entries.get(i).getY()),
                        xs[i], ys[i] - 6 * density, paint);
            }
        }
    }

    /** Draws the cross hair through a touched entry, inside the content area. */
    public void drawHighlight(Canvas canvas, Entry e, Mapper mapper, RectF content, float density) {
        float x = mapper.x(e.getX());
        float y = mapper.y(e.getY());
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(highLightColor);
        paint.setStrokeWidth(highlightLineWidth * density);
        canvas.drawLine(x, content.top, x, content.bottom, paint);
        if (drawHorizontalHighlightIndicator) {
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
    }
}
