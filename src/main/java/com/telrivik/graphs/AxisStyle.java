/*
 * Holds one axis's drawing settings, which the graph view reads on every draw: value type, label
 * text and sizes, scale, tick and grid values with their stroke widths, and a sample value for
 * number formatting. Ticks and grid marks are switched on by passing a non-null list to
 * setTickValues or setGridValues.
 */
package com.telrivik.graphs;

import java.util.ArrayList;

public class AxisStyle {
    public enum AxisType {
        DISTANCE, TIME
    }

    public AxisType type;
    private String label;
    public double scale;
    public boolean showTicks = false, showGrid = false;
    public float tickLength, gridStrokeWidth;
    private float labelSize, textSize;
    public boolean includeZero = false;
    public ArrayList<Double> tickValues;
    public ArrayList<Double> gridValues;

    public double formatSample;
    public float labelOffset, tickStrokeWidth;
    public boolean offsetLabels = false;
    public boolean customFormat = true;

    public void setType(AxisType type) {
        this.type = type;
    }

    /**
     * A size of zero or below counts as unset, so the axis label falls back to 15 and the tick
     * text (below) falls back to 10.
     */
    public float getLabelSize() {
        return labelSize <= 0 ? 15 : labelSize;
    }

    public float getTextSize() {
        return textSize <= 0 ? 10 : textSize;
    }

    public void setLabel(String text) {
        label = text;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public String getLabel() {
        return label;
    }

    public void setTickDimensions(float length, float weight) {
        tickLength = length;
        gridStrokeWidth = weight;
    }

    public void setLabelSize(float size) {
        labelSize = size;
    }

    /**
     * A null list turns ticks off but leaves the previous list in tickValues.
     */
    public void setTickValues(ArrayList<Double> values) {
        if(values != null) {
            tickValues = values;
            showTicks = true;
        } else {
            showTicks = false;
        }
    }

    public void setGridValues(ArrayList<Double> values) {
        if(values != null) {
            gridValues = values;
            showGrid = true;
        } else {
            showGrid = false;
        }
    }

    /**
     * Decimals come from the size of the fractional part. For 2.5, diff is 0.5, log10 is about
     * -0.30 and floor gives -1, so the pattern is "%.1f". Whole numbers give "%.0f" and zero gives
     * "%.1f". Once the rounded value has three or more digits, decimals drop to 0: 1234.5 rounds
     * to 1235, log10 is about 3.09 and ceil gives 4.
     */
    public static String formatPattern(double sample) {
        if (sample == 0) {
            return "%.1f";
        }

        double diff = Math.abs(sample - Math.round(sample));
        if (diff == 0) {
            return "%.0f";
        }

        double stringLength = Math.abs(Math.round(sample));
        double diffLength = Math.log10(diff);
        double valueLength = Math.log10(stringLength);

        int decimals = (int) Math.abs(Math.floor(diffLength));
        int places = (int) Math.ceil(valueLength);
        if (places >= 3) {
            decimals = 0;
        }

        String pattern = "%";
        pattern += "." + decimals + "f";

        return pattern;
    }

    public void setIncludeZero(boolean value) {
        this.includeZero = value;
    }

    public void setScale(double value) {
        this.scale = value;
    }

    public void setOffsetAndWidth(float offset, float width) {
        labelOffset = offset;
        tickStrokeWidth = width;
    }
}
