package com.telrivik.skitracks.utils;

public class ScaleUtils {
    /**
     * Compute the scale including the margin percentage on each side.
     * When showZeroLine is set and minVal is positive, the lower bound starts from 0 before the margin is applied.
     */
    public static double scaleWithMargin(double value, double minVal, double maxVal, double outMin, double outMax, boolean showZeroLine, double marginPercentage) {
        // The margin is based on the range before the zero line is added, so forcing 0 does not
        // make the margin bigger.
        double delta = maxVal - minVal;
        // With minVal 10, maxVal 20 and margin 0.1, the scale runs from 9 to 21, or from -1 to 21
        // when the zero line is shown.
        maxVal += delta * marginPercentage;

        if (showZeroLine && minVal > 0) {
            minVal = 0;
        }
        minVal -= delta * marginPercentage;

        return scale(value, minVal, maxVal, outMin, outMax);
    }

    /**
     * Compute the new scaled value.
     */
    public static double scale(double value, double inputMin, double inputMax, double outputMin, double outputMax) {
        double inputRange = inputMax - inputMin;
        double outputRange = outputMax - outputMin;
        double inputInterpolant = (value - inputMin);
        double resultInterpolant = (inputInterpolant * outputRange) / inputRange;
        double result = resultInterpolant + outputMin;
        return result;
    }
}
