// Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting.components), which is not
// served: a vertical axis of a chart, on its left or right side.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }
}
