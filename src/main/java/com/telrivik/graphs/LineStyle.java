/*
 * Plain holder for the colors and switches the graph view uses to fill the plot area, fill under
 * the line, stroke the line and draw dashed grid lines. The constructor only copies its arguments
 * into the public fields.
 */
package com.telrivik.graphs;

public class LineStyle {
    public int lineColor;

    public boolean useFillGradient;
    public boolean useLineGradient;

    public int fillColor;
    public int fillColorEnd;

    public boolean showGrid;
    public int gridColor;

    /**
     * These are the two ends of the gradient under the line. When they are equal, the view paints
     * one solid color instead of a shader.
     */
    public int lineGradientStart;
    public int lineGradientEnd;

    public boolean showAxisLabels;

    public LineStyle(boolean useFillGradient, int fillColor, int fillColorEnd, boolean useLineGradient, int lineGradientStart, int lineGradientEnd, int lineColor, boolean showGrid, int gridColor, float labelTextSize, boolean showAxisLabels) {
        this.lineColor = lineColor;
        this.useFillGradient = useFillGradient;
        this.useLineGradient = useLineGradient;
        this.fillColor = fillColor;
        this.fillColorEnd = fillColorEnd;
        this.showGrid = showGrid;
        this.gridColor = gridColor;
        this.showAxisLabels = showAxisLabels;
        this.lineGradientStart = lineGradientStart;
        this.lineGradientEnd = lineGradientEnd;
    }
}
