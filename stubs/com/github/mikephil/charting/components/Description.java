// Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components), which is
// not served. The app only ever sets the chart's description to null, so this holds nothing.
package com.github.mikephil.charting.components;

/**
 * Holds no text or setting, unlike the library's Description, which carries the text that the
 * chart draws.
 */
public class Description {
}
