// Stand-in for MPAndroidChart's LineData (com.github.mikephil.charting.data), which is not
// served: the data sets a line chart shows, with their value ranges.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {

    private final List<LineDataSet> dataSets;
    private float xMin, xMax;
    private final float[] yMin = new float[2];
    private final float[] yMax = new float[2];
    private final boolean[] hasY = new boolean[2];

    public LineData(LineDataSet... dataSets) {
        this.dataSets = new ArrayList<>(Arrays.asList(dataSets));
        notifyDataChanged();
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    /** Removes every data set. */
    public void clearValues() {
        dataSets.clear();
        notifyDataChanged();
    }

    /** Recomputes the value ranges after entries were added or removed. */
    public void notifyDataChanged() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        hasY[0] = hasY[1] = false;
        for (LineDataSet set : dataSets) {
            int axis = set.getAxisDependency().ordinal();
            for (Entry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin[axis] = hasY[axis] ? Math.min(yMin[axis], e.getY()) : e.getY();
                yMax[axis] = hasY[axis] ? Math.max(yMax[axis], e.getY()) : e.getY();
                hasY[axis] = true;
            }
        }
    }

    public int getEntryCount() {
        int count = 0;
        for (LineDataSet set : dataSets) count += set.getEntries().size();
        return count;
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    /** The y range of the sets drawn against this axis, or of the other axis when it has none. */
    public float getYMin(YAxis.AxisDependency axis) {
        int i = hasY[axis.ordinal()] ? axis.ordinal() : 1 - axis.ordinal();
        return yMin[i];
    }

    public float getYMax(YAxis.AxisDependency axis) {
        int i = hasY[axis.ordinal()] ? axis.ordinal() : 1 - axis.ordinal();
        return yMax[i];
    }
}
