/*
 * Stores the x and y series of one graph and works out each series' minimum and maximum on demand.
 * A bound getter scans its list only while its cached value is null. setXValues and setYValues
 * clear the matching pair of bounds, and a null list is ignored, so the old series and its cache
 * stay.
 */
package com.telrivik.graphs;

import java.util.ArrayList;

public class GraphData {
    private ArrayList<Double> xValues = new ArrayList<Double>();
    private ArrayList<Double> yValues = new ArrayList<Double>();

    /**
     * Bounds are cached on first use and the cache is cleared when new values are set, so later
     * lists get fresh bounds.
     */
    private Double yMin, yMax, xMin, xMax;

    /**
     * The count comes from the x list alone, and the view reads the y list at the same indices, so
     * y must be at least as long as x.
     */
    public int getCount() {
        return xValues.size();
    }

    public void setYValues(ArrayList<Double> yValues) {
        if(yValues != null) {
            this.yValues = yValues;
            yMin = yMax = null;
        }
    }

    public Double getXMax() {
        if(xMax == null) {
            xMax = findMax(xValues);
        }

        return xMax;
    }

    public Double getYMax() {
        if(yMax == null) {
            yMax = findMax(yValues);
        }

        return yMax;
    }

    /**
     * Seeds with the first element and keeps any later value that compares greater. An empty list
     * gives null, and because a cached null counts as unset, the scan runs again on the next call.
     */
    private Double findMax(ArrayList<Double> values) {
        if(values.size() > 0) {
            Double max = Double.MIN_VALUE;

            boolean first = true;
            for(Double value : values) {
                if(first) {
                    max = value;
                    first = false;
                    continue;
                }

                if(value.compareTo(max) > 0) {
                    max = value;
                }
            }

            return max;
        }

        return null;
    }

    private Double findMin(ArrayList<Double> values) {
        if(values.size() > 0) {
            Double min = Double.MAX_VALUE;

            boolean first = true;
            for(Double value : values) {
                if(first) {
                    min = value;
                    first = false;
                    continue;
                }

                if(value.compareTo(min) < 0) {
                    min = value;
                }
            }

            return min;
        }

        return null;
    }

    public Double getXMin() {
        if(xMin == null) {
            xMin = findMin(xValues);
        }

        return xMin;
    }

    public Double getYMin() {
        if(yMin == null) {
            yMin = findMin(yValues);
        }

        return yMin;
    }

    /**
     * The live list is returned, so edits made through it leave the cached bounds unchanged.
     */
    public ArrayList<Double> getXValues() {
        return xValues;
    }

    public ArrayList<Double> getYValues() {
        return yValues;
    }

    public void setXValues(ArrayList<Double> xValues) {
        if(xValues != null) {
            this.xValues = xValues;
            xMin = xMax = null;
        }
    }


}
