/*
 * A custom view that draws a line graph of a GraphData series inside a plot rectangle, styled by
 * two AxisStyle objects and a LineStyle. onDraw first sizes the margins: it uses the fixed ones
 * when the type is CUSTOM and they are set, and otherwise measures them from sample text. It then
 * fills the plot area and builds the line path and a closed fill path under it. Next come the y
 * grid marks, the y and x ticks with labels and dashed grid lines, the two axes and the optional
 * axis labels. One Paint is shared by every step, so each step sets the shader, style, color,
 * width and effects it needs. The listener is called after each draw, including the early exit
 * when an axis is missing.
 */
package com.telrivik.graphs;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Locale;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.utils.ScaleUtils;
import com.telrivik.skitracks.utils.TimeFormats;

public class SSGraphView extends View {
    /**
     * Called at the end of every onDraw pass, whether or not anything was plotted.
     */
    public interface GraphLoadedListener {
        public void onLoaded(SSGraphView graphView);
    }

    public enum GraphType {
        DEFAULT, CUSTOM
    }

    public GraphData dataSource;

    public String fallbackValue;
    public AxisStyle  xAxis, yAxis;
    public LineStyle style;
    public GraphLoadedListener listener;
    public GraphType graphType;
    /**
     * Offset passed to TimeFormats.formatHourMinute for TIME x labels.
     */
    public int timezone = 0;

    /**
     * Boxed so that null means not set. Only read when graphType is CUSTOM.
     */
    private Float leftMargin, bottomMargin;

    /**
     * These dp sizes are converted to pixels once, at class load, from the application context's
     * display metrics. That context must therefore exist before the class is first used.
     */
    public static final float largeMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, CoreApplication.getAppContext().getResources().getDisplayMetrics());
    public static final float smallMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, CoreApplication.getAppContext().getResources().getDisplayMetrics());
    public static final float textPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, CoreApplication.getAppContext().getResources().getDisplayMetrics());
    public static final float axisWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, CoreApplication.getAppContext().getResources().getDisplayMetrics());
    public static final float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, CoreApplication.getAppContext().getResources().getDisplayMetrics());
    public static final float gridWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, CoreApplication.getAppContext().getResources().getDisplayMetrics());
    /**
     * Dashes of 1 pixel on and 5 off, starting at phase 0, used for grid lines across the plot.
     */
    public static final DashPathEffect dashEffect = new DashPathEffect(new float[]{1, 5}, 0);

    /**
     * Created once per view and reused by every draw.
     */
    Paint paint = new Paint();
    Rect textBounds = new Rect(), plotRect = new Rect();
    Path linePath = new Path(), fillPath = new Path();

    LinearGradient fillGradient;
    LinearGradient lineGradient;

    /**
     * Height needed under the plot. It is the tick label height, measured on "00:00", between
     * small margins, plus the x label height when axis labels are shown.
     */
    public static float measureBottomMargin(AxisStyle xAxis, LineStyle lineStyle) {
        float sampleTextHeight = measureTextHeight("00:00", xAxis.getTextSize());

        if (lineStyle.showAxisLabels) {
            return smallMargin +
                    sampleTextHeight +
                    smallMargin +
                    textPadding +
                    measureTextHeight(xAxis.getLabel(), xAxis.getLabelSize());
        } else {
            return smallMargin +
                    sampleTextHeight +
                    textPadding;
        }
    }

    /**
     * Width needed left of the plot, measured on sampleValue printed with one decimal. Half the y
     * labelOffset is added when offsetLabels is false, matching the shift onDraw gives the y tick
     * labels. When axis labels are shown, the height of the rotated y label is added, because that
     * label runs vertically.
     */
    public static float measureLabelWidth(AxisStyle yAxis, double sampleValue, LineStyle style) {
        Paint paint = new Paint();
        paint.setTextSize(yAxis.getTextSize());

        float maxLabelWidth = paint.measureText(String.format("%.1f", sampleValue));

        float labelOffsetHack = 0f;
        if(!yAxis.offsetLabels) {
            labelOffsetHack = yAxis.labelOffset / 2f;
        }

        if (style.showAxisLabels) {
            return maxLabelWidth +
                    smallMargin +
                    textPadding +
                    measureTextHeight(yAxis.getLabel(), yAxis.getLabelSize()) +
                    smallMargin + labelOffsetHack;
        } else {
            return smallMargin +
                    maxLabelWidth +
                    textPadding + labelOffsetHack;
        }
    }

    /**
     * Uses the tight bounding box of the glyphs, not the font's ascent and descent, so the height
     * depends on the sample characters. text must be non-null.
     */
    public static float measureTextHeight(String text, float textSize) {
        Rect textBounds = new Rect();
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.getTextBounds(text.toCharArray(), 0, text.length(), textBounds);
        return textBounds.height();
    }

    public SSGraphView(Context context) {
        super(context);
        setupLayer();
    }

    public SSGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayer();
    }

    public SSGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupLayer();
    }

    /**
     * Forces software rendering for this view on SDK levels above 11. Level 11 and below are left
     * unchanged.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setupLayer(){
        if(Build.VERSION.SDK_INT > 11){
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void onDraw(final Canvas canvas) {

        paint.setAntiAlias(true);

        // Without both axes nothing is drawn, but the listener still fires.
        if (xAxis == null || yAxis == null) {
            if (listener != null) {
                listener.onLoaded(this);
            }
            return;
        }

        float extraLeftMargin;
        if(graphType == GraphType.CUSTOM && leftMargin != null) {
            extraLeftMargin = leftMargin;
        } else {
            String labelTextMax;

            // The y maximum is printed with no decimals in Locale.US so that Double.valueOf can
            // parse it back. A fallbackValue must also parse as a number, or Double.valueOf
            // throws.
            if(dataSource != null && dataSource.getCount() > 0) {
                labelTextMax = String.format(Locale.US, "%.0f", dataSource.getYMax());
            } else if(fallbackValue != null) {
                labelTextMax = fallbackValue;
            } else {
                labelTextMax = Integer.toString(0);
            }

            // For example, a yMax of 1234.6 becomes "1235", which measureLabelWidth then measures
            // as "1235.0".
            extraLeftMargin = measureLabelWidth(yAxis, Double.valueOf(labelTextMax), style);
        }

        float extraBottomMargin;
        if(graphType == GraphType.CUSTOM && bottomMargin != null) {
            extraBottomMargin = bottomMargin;
        } else {
            extraBottomMargin = measureBottomMargin(xAxis, style);
        }

        // Half a digit height at the top keeps the topmost y label, which is centered on its tick,
        // inside the view.
        float topMargin = measureTextHeight(Integer.toString(0), yAxis.getTextSize()) / 2;

        String textRightValue;
        if(xAxis.type == AxisStyle.AxisType.TIME) {
            textRightValue = "00:00";
        } else {
            textRightValue = Integer.toString(100);
        }

        paint.setTextSize(xAxis.getTextSize());
        // The right edge leaves room for half of a sample x label, since labels are centered on
        // their ticks; otherwise it leaves largeMargin. The margin is then turned into an edge
        // coordinate. For example, with a 400 px view and a half label of 20 px against a 15 px
        // largeMargin, the right edge is 380.
        float rightMargin = paint.measureText(textRightValue) / 2;
        // only use this margin right if bigger than normal
        if(rightMargin > largeMargin) {
            rightMargin = getWidth() - rightMargin;
        } else {
            rightMargin = getWidth() - largeMargin;
        }

        // Rect takes ints, so fractional margins are truncated.
        plotRect.set((int) extraLeftMargin, (int) topMargin, (int) rightMargin, getHeight() - (int) extraBottomMargin);

        // The shader and the solid color are alternatives. The shader is cleared right after so
        // that later drawing uses plain colors.
        if (style.useFillGradient) {
            paint.setShader(fillGradient);
        } else {
            paint.setColor(style.fillColor);
        }
        canvas.drawRect(plotRect, paint);
        paint.setShader(null);

        if (dataSource != null && dataSource.getCount() > 0) {
            // LINE PATH
            linePath.reset();

            // When zero is included and the largest y is exactly 0, no points are mapped. Instead
            // a flat line is drawn at scale times the plot height above the bottom, the same
            // height the lone-zero tick below uses.
            if (yAxis.includeZero && dataSource.getYMax() == 0) {
                linePath.moveTo(plotRect.left, (float) (plotRect.bottom - plotRect.height() * yAxis.scale));
                linePath.lineTo(plotRect.right, (float) (plotRect.bottom - plotRect.height() * yAxis.scale));
            } else {

                boolean first = true;
                // Points are joined in list order, without sorting.
                for (int i = 0; i < dataSource.getCount(); i++) {
                    double pointValueY = dataSource.getYValues().get(i);
                    double pointValueX = dataSource.getXValues().get(i);

                    float x = (float) ScaleUtils.scaleWithMargin(pointValueX, dataSource.getXMin(), dataSource.getXMax(), plotRect.left, plotRect.right, xAxis.includeZero, xAxis.scale);
                    float y = (float) ScaleUtils.scaleWithMargin(pointValueY, dataSource.getYMin(), dataSource.getYMax(), plotRect.top, plotRect.bottom, yAxis.includeZero, yAxis.scale);
                    // Canvas y grows downward, so the scaled value is flipped against
                    // plotRect.bottom.
                    y = plotRect.bottom - y;

                    if (first) {
                        linePath.moveTo(x, y);
                        first = false;
                    } else {
                        linePath.lineTo(x, y);
                    }
                }
            }

            //FILL PATH
            fillPath.reset();
            // Copying the line and closing it along the bottom edge, right then left, gives the
            // region under the curve. It closes to the plot corners whatever x the first and last
            // points have.
            fillPath.set(linePath);
            fillPath.lineTo(plotRect.right, plotRect.bottom);
            fillPath.lineTo(plotRect.left, plotRect.bottom);
            fillPath.close();

            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);

            paint.setStyle(Paint.Style.FILL);

            // With no line gradient, the fill keeps whatever color the paint still holds.
            if (style.useLineGradient) {
                if (style.lineGradientStart == style.lineGradientEnd) {
                    paint.setColor(style.lineGradientStart);
                } else {
                    paint.setShader(lineGradient);
                }
            }
            canvas.drawPath(fillPath, paint);
            paint.setShader(null);

            paint.setStrokeWidth(lineWidth);
            paint.setColor(style.lineColor);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawPath(linePath, paint);

            // White, butt caps and bevel joins are the base state for ticks, text and axes. Each
            // dashed grid step below restores white afterwards.
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStrokeJoin(Paint.Join.BEVEL);
            paint.setColor(Color.WHITE);

            if (yAxis.showGrid) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(yAxis.gridStrokeWidth);

                float top, bottom;
                // Taking the min and max of top and bottom keeps the range test below valid even
                // if the rect is inverted.
                top = (float) (plotRect.bottom > plotRect.top ? plotRect.top : plotRect.bottom);
                bottom = (float) (plotRect.bottom > plotRect.top ? plotRect.bottom : plotRect.top);
                float size = yAxis.tickLength;

                double minValue = dataSource.getYMin();
                double maxValue = dataSource.getYMax();

                for (double value : yAxis.gridValues) {
                    // Grid values that land outside the plot are skipped, not clamped.
                    double pixelValue = ScaleUtils.scaleWithMargin(value, minValue, maxValue, top, bottom, yAxis.includeZero, yAxis.scale);
                    pixelValue = plotRect.bottom - pixelValue;

                    if (pixelValue < top || pixelValue > bottom) {
                        continue;
                    }

                    // Short marks of tickLength, centered on the y axis line and drawn with
                    // gridStrokeWidth.
                    canvas.drawLine(plotRect.left - axisWidth / 2f - size / 2f, (float) pixelValue, plotRect.left - axisWidth / 2f + size / 2f, (float) pixelValue, paint);
                }
            }

            if (yAxis.showTicks) {
                // When labels are not offset, tick marks and labels move left by half of
                // labelOffset, the same amount measureLabelWidth reserved.
                float labelOffsetHack = 0f;
                if(!yAxis.offsetLabels) {
                    labelOffsetHack = yAxis.labelOffset / 2f;
                }

                paint.setTextSize(yAxis.getTextSize());
                paint.setTextAlign(Paint.Align.RIGHT);

                float top, bottom;
                top = (float) (plotRect.bottom > plotRect.top ? plotRect.top : plotRect.bottom);
                bottom = (float) (plotRect.bottom > plotRect.top ? plotRect.bottom : plotRect.top);
                float size = yAxis.labelOffset;

                double minValue = dataSource.getYMin();
                double maxValue = dataSource.getYMax();

                // A lone zero tick with includeZero is placed at the fixed flat-line height
                // without scaling. Its label is the Double's own text, "0.0".
                if (yAxis.includeZero && yAxis.tickValues.size() == 1 && yAxis.tickValues.get(0) == 0) {
                    paint.setStrokeWidth(yAxis.tickStrokeWidth);
                    paint.setStyle(Paint.Style.STROKE);

                    float y = (float) (plotRect.bottom - plotRect.height() * yAxis.scale);
                    canvas.drawLine(plotRect.left - axisWidth / 2f - labelOffsetHack, y, plotRect.left - axisWidth / 2f + size / 2f, y, paint);

                    if (style.showGrid) {
                        paint.setStrokeWidth(gridWidth);
                        paint.setColor(style.gridColor);
                        paint.setPathEffect(dashEffect);
                        // Alpha is set after the color because setColor also replaces alpha. Both
                        // are reset so the following drawing is opaque white.
                        paint.setAlpha(120);

                        canvas.drawLine(plotRect.left + labelOffsetHack, y, plotRect.right, y, paint);

                        paint.setPathEffect(null);
                        paint.setAlpha(255);
                        paint.setColor(Color.WHITE);
                    }

                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawText(String.valueOf(yAxis.tickValues.get(0)), plotRect.left - labelOffsetHack - smallMargin, y + measureTextHeight(String.valueOf(yAxis.tickValues.get(0)), yAxis.getTextSize()) / 2f, paint);
                } else {
                    for (double value : yAxis.tickValues) {
                        double pixelValue = ScaleUtils.scaleWithMargin(value, minValue, maxValue, top, bottom, yAxis.includeZero, yAxis.scale);
                        pixelValue = plotRect.bottom - pixelValue;

                        if (pixelValue < top || pixelValue > bottom) {
                            continue;
                        }

                        paint.setStrokeWidth(yAxis.tickStrokeWidth);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawLine(plotRect.left - axisWidth / 2f - labelOffsetHack, (float) pixelValue, plotRect.left - axisWidth / 2f + size / 2f, (float) pixelValue, paint);

                        if (style.showGrid) {
                            paint.setStrokeWidth(gridWidth);
                            paint.setColor(style.gridColor);
                            paint.setPathEffect(dashEffect);
                            paint.setAlpha(120);

                            canvas.drawLine(plotRect.left + labelOffsetHack, (float) pixelValue, plotRect.right, (float) pixelValue, paint);

                            paint.setPathEffect(null);
                            paint.setAlpha(255);
                            paint.setColor(Color.WHITE);
                        }

                        paint.setStyle(Paint.Style.FILL);

                        String label;
                        if(yAxis.customFormat) {
                            label = String.format(AxisStyle.formatPattern(yAxis.formatSample), value);
                        } else {
                            label = String.format("%.1f", value);
                        }

                        // The right-aligned text ends smallMargin left of the tick. Adding half
                        // the text height to the baseline centers the text vertically on the tick.
                        canvas.drawText(label, plotRect.left - labelOffsetHack - smallMargin, (float) pixelValue + measureTextHeight(String.valueOf(label), yAxis.getTextSize()) / 2f, paint);
                    }
                }
            }

            if (xAxis.showTicks) {
                float labelOffsetHack = 0f;
                if(!xAxis.offsetLabels) {
                    // Half of the y axis labelOffset is used here.
                    labelOffsetHack = yAxis.labelOffset / 2f;
                }

                paint.setStrokeWidth(xAxis.tickStrokeWidth);
                paint.setTextSize(xAxis.getTextSize());
                paint.setTextAlign(Paint.Align.CENTER);

                float left, right;
                left = (float) (plotRect.right > plotRect.left ? plotRect.left : plotRect.right);
                right = (float) (plotRect.right > plotRect.left ? plotRect.right : plotRect.left);
                float size = xAxis.labelOffset;

                double minValue = dataSource.getXMin();
                double maxValue = dataSource.getXMax();

                // For a DISTANCE axis whose only tick is zero, the mark and label sit at
                // plotRect.left without scaling.
                if (xAxis.type == AxisStyle.AxisType.DISTANCE && xAxis.includeZero && xAxis.tickValues.size() == 1 && xAxis.tickValues.get(0) == 0) {

                    paint.setStrokeWidth(xAxis.tickStrokeWidth);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(plotRect.left, plotRect.bottom + labelOffsetHack, plotRect.left, plotRect.bottom - size / 2f, paint);
                    paint.setStyle(Paint.Style.FILL);

                    String label = String.format("%.1f", xAxis.tickValues.get(0));
                    canvas.drawText(label, plotRect.left, plotRect.bottom + measureTextHeight(label, xAxis.getTextSize()) + xAxis.labelOffset / 2f, paint);

                } else {

                    for (double value : xAxis.tickValues) {
                        // x pixels are used as returned, with no flip, since canvas x grows
                        // rightward.
                        double pixelValue = ScaleUtils.scaleWithMargin(value, minValue, maxValue, left, right, xAxis.includeZero, xAxis.scale);

                        if (pixelValue < left || pixelValue > right) {
                            continue;
                        }

                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawLine((float) pixelValue, plotRect.bottom + labelOffsetHack, (float) pixelValue, plotRect.bottom - size / 2f, paint);

                        if (style.showGrid) {
                            paint.setStrokeWidth(gridWidth);
                            paint.setColor(style.gridColor);
                            paint.setPathEffect(dashEffect);
                            paint.setAlpha(120);

                            canvas.drawLine((float) pixelValue, plotRect.bottom - size / 2f, (float) pixelValue, plotRect.top, paint);

                            paint.setPathEffect(null);
                            paint.setAlpha(255);
                            paint.setColor(Color.WHITE);
                        }

                        paint.setStyle(Paint.Style.FILL);
                        String label = null;
                        // Time ticks are shown as hour:minute in the set timezone offset; other
                        // axes use one decimal unless customFormat is set.
                        if (xAxis.type == AxisStyle.AxisType.TIME) {
                            label = TimeFormats.formatHourMinute((double) value, timezone);
                        }else if(xAxis.customFormat) {
                            label = String.format(AxisStyle.formatPattern(xAxis.formatSample), value);
                        } else {
                            label = String.format("%.1f", value);
                        }


                        // Labels are centered on the tick, with the baseline one text height plus
                        // half the x labelOffset below the plot.
                        canvas.drawText(label, (float) pixelValue, plotRect.bottom + measureTextHeight(label, xAxis.getTextSize()) + xAxis.labelOffset / 2f, paint);
                    }
                }
            }
        }

        // AXIS
        paint.setColor(Color.WHITE);
        // Axes are drawn last so they sit over the fill, line and grid. The y axis lies half
        // axisWidth left of plotRect and reaches half a width below the bottom, so the two axes
        // meet at the corner.
        paint.setStrokeWidth(axisWidth);
        paint.setStyle(Paint.Style.FILL);
        // x axis
        canvas.drawLine(plotRect.left - axisWidth / 2f, plotRect.bottom, plotRect.right, plotRect.bottom, paint);

        // y axis
        canvas.drawLine(plotRect.left - axisWidth / 2f, plotRect.top, plotRect.left - axisWidth / 2f, plotRect.bottom + axisWidth / 2f, paint);

        if (style.showAxisLabels) {
            /// AXIS LABELS
            paint.setTextSize(yAxis.getLabelSize());
            paint.setTypeface(Typeface.SANS_SERIF);
            paint.setTextAlign(Paint.Align.CENTER);

            // The y label's bounds give its height, which becomes the pivot x for the 270-degree
            // rotation. The pivot y is mid-height of the area above the bottom margin, and the
            // centered text is then drawn at x 0 on that height.
            paint.getTextBounds(yAxis.getLabel().toCharArray(), 0, yAxis.getLabel().length(), textBounds);
            canvas.save();
            canvas.rotate(270, textBounds.height(), (getHeight() - extraBottomMargin) / 2f);
            canvas.drawText(yAxis.getLabel(), 0, (getHeight() - extraBottomMargin) / 2f, paint);
            canvas.restore();

            // The x label is centered across the width right of the left margin, with its baseline
            // 7 px above the view's bottom.
            canvas.drawText(xAxis.getLabel(), ((getWidth() - extraLeftMargin) / 2f) + extraLeftMargin, getHeight() - 7, paint);
        }

        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    public void setAxes(AxisStyle xAxis, AxisStyle yAxis) {
        this.xAxis = xAxis;
        this.yAxis = yAxis;
    }

    public void setLeftMargin(float leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setBottomMargin(float bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    /**
     * This is the only setter here that calls invalidate. After changing axes, style, margins,
     * type or timezone, a redraw must be requested separately.
     */
    public void setDataSource(GraphData dataSource) {
        this.dataSource = dataSource;
        invalidate();
    }

    /**
     * Both gradients run vertically from 0 to the view's height at the time of this call, so a
     * call before layout gives them zero height. style must also be set before any draw that has
     * both axes, since onDraw reads it without a null check.
     */
    public void setStyle(LineStyle style) {
        this.style = style;
        this.fillGradient = new LinearGradient(0, 0, 0, this.getHeight(), this.style.fillColor, this.style.fillColorEnd, Shader.TileMode.MIRROR);
        this.lineGradient = new LinearGradient(0, 0, 0, this.getHeight(), this.style.lineGradientStart, this.style.lineGradientEnd, Shader.TileMode.MIRROR);
    }

    public void setListener(GraphLoadedListener listener) {
        try {
            this.listener = listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement CCGraphViewLoadedListener");
        }
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public void setGraphType(GraphType graphType) {
        this.graphType = graphType;
    }
}
