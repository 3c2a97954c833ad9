package com.telrivik.skitracks.utils;

import timber.log.Timber;

import java.util.ArrayList;

/**
 * This provides certain convenience functions for determining the locations of tick marks.
 */
public class TickCalculator {
    /**
     * Finds a tick spacing for the range by starting at a power of ten and shrinking it while it gives fewer than
     * minimumTickCount ticks. The spacing before the last one tried is returned.
     * @param minimumTickCount the tick count the spacing is shrunk towards
     * @return the "nice interval"
     */
    public static double niceStep(final double minimumValue, final double maxiumValue, final double minimumTickCount) {
        double range = maxiumValue - minimumValue;

        // first we estimate a nice step to divide 'range' by.
        double step = Math.pow(10.0, (int) Math.log10(range));
        double requiredValueRangeForOneTickSpacing = step;
        double nextStep;

        // try to find the 'nicest' acceptable step size.
        for (; (range / step) < minimumTickCount; step = nextStep) {
            nextStep = step / 2;
            // Halving is used only while it gives a whole number; 10 becomes 5, then 1, then 0.5
            // would fail so 0.2 is used.
            if (nextStep != (int) nextStep) {

                // not a whole number: use a fifth instead of a half
                nextStep = step / 5;
            }
            // Records the step before the change, so the value returned is the last step that gave
            // fewer ticks than the minimum.
            requiredValueRangeForOneTickSpacing = step;
        }
        return requiredValueRangeForOneTickSpacing;
    }

    /**
     * The graph looks better if the ticks are all lined up with the key numbers like Min Max or Avg.
     * This can be done by keeping the spacing between ticks equal to the maximum "nice number" that fits in the range but we want to avoid too many ticks here.
     * This method figures out the largest nice number that gives a tick spacing that would stay under the maximum ticks.
     * @param maximumTickCount the tick count that should not be exceeded
     * @return the "nice interval"
     */
    public static double niceStepForMaxTicks(final double minimumValue, final double maxiumValue, final int maximumTickCount) {
        double range = maxiumValue - minimumValue;

        // this will find the nicest step size that keeps us under the tick limit.
        // it uses a threshold of 1/2, 1/4 and 1/5 on each step and shrinks the step by ten until the limit is exceeded.
        double requiredValueRangeForOneTickSpacing = Math.pow(10.0, (int) Math.log10(range) + 1);
        double fifthStepFit;

        do {
            final double halfStepFit = requiredValueRangeForOneTickSpacing / 2;
            // Each check returns the previous coarser step as soon as the finer one would exceed
            // the tick limit.
            if ((range / halfStepFit) > maximumTickCount) {
                return requiredValueRangeForOneTickSpacing;
            }

            final double fourthStepFit = requiredValueRangeForOneTickSpacing / 4;
            if ((range / fourthStepFit) > maximumTickCount) {
                return halfStepFit;
            }

            fifthStepFit = requiredValueRangeForOneTickSpacing / 5;
            if ((range / fifthStepFit) > maximumTickCount) {
                return fourthStepFit;
            }

            // When even a fifth fits, the loop moves down a power of ten and tries the half,
            // fourth and fifth again.
            requiredValueRangeForOneTickSpacing /= 10;
        } while (!((range / requiredValueRangeForOneTickSpacing) > maximumTickCount));

        return fifthStepFit;
    }

    /**
     * Computes the major tick values for a range.
     * @param min the minimum value
     * @param max the maximum value
     * @param isMinVal0Significant hint on if the minVal really is a minimum of the range or if it may be 0
     * @param tickRangeMarginPercentage percentage of whitespace to have on edges of the graph
     * @return the tick values, or null if min or max is null
     */
    public static ArrayList<Double> majorTicks(final Double min, final Double max, final boolean isMinVal0Significant, final double tickRangeMarginPercentage) {
        if (min==null || max==null) {
            return null;
        }

        final double minVal = min.doubleValue();
        final double maxVal = max.doubleValue();


        // find the fixed ticks positions based on the range and number of desired ticks
        final double marginValue = (maxVal - minVal)*tickRangeMarginPercentage;
        final double niceMaxVal = maxVal + marginValue;
        // When zero counts and the data is not negative, the axis starts at exactly 0 with no
        // lower margin.
        final double niceMinVal = (isMinVal0Significant && minVal >=0) ? 0 : (minVal - marginValue);
        // Aims for at least 20 ticks across the range including margins.
        final double tickStep = TickCalculator.niceStep(niceMinVal, niceMaxVal, 20);
        ArrayList<Double> ticks = new ArrayList<>();

        if (tickStep>0) {
            // The integer casts truncate toward zero, so the first tick can fall slightly inside
            // the range for negative minimums.
            for (int i = (int) (niceMinVal/tickStep); i <= (int) (niceMaxVal/tickStep); i++) {
                ticks.add(i * tickStep);
            }
        } else {
            Timber.w("Serious error with major ticks result in divide by zero. Min: %f Max: %f showZero: %s marginPercentage: %f", min, max, isMinVal0Significant, tickRangeMarginPercentage);
        }

        return ticks;
    }

    /**
     * Computes the major tick values for a range while keeping the tick count under maxTicks.
     * @param min the minimum value
     * @param max the maximum value
     * @param isMinVal0Significant hint on if the minVal really is a minimum of the range or if it may be 0
     * @param tickRangeMarginPercentage percentage of whitespace to have on edges of the graph
     * @return the tick values, or null if min or max is null
     */
    public static ArrayList<Double> majorTicksLimited(final Double min, final Double max, final boolean isMinVal0Significant, final double tickRangeMarginPercentage, final int maxTicks) {
        if (min==null || max==null) {
            return null;
        }

        // an empty range gives a single tick
        if (min.doubleValue() == max.doubleValue()) {
            ArrayList<Double> ticks = new ArrayList<>();
            ticks.add(min.doubleValue());
            return ticks;
        }

        final double minVal = min.doubleValue();
        final double maxVal = max.doubleValue();

        // find the fixed ticks positions based on the range and number of desired ticks
        final double marginValue = (maxVal - minVal)*tickRangeMarginPercentage;
        final double niceMaxVal = maxVal + marginValue;
        final double niceMinVal = (isMinVal0Significant && minVal >=0) ? 0 : (minVal - marginValue);
        final double tickStep = TickCalculator.niceStepForMaxTicks(niceMinVal, niceMaxVal, maxTicks);
        ArrayList<Double> ticks = new ArrayList<>();

        if (tickStep>0) {
            for (int i = (int) (niceMinVal/tickStep); i <= (int) (niceMaxVal/tickStep); i++) {
                double tickValue = i * tickStep;
                // Very many ticks are possible for odd inputs, so a memory failure returns the
                // ticks made so far.
                try {
                    ticks.add(tickValue);
                } catch (OutOfMemoryError e) {
                    Timber.e(e, "Min: %f Max: %f showZero: %s marginPercentage: %f maxTicks: %d", min, max, isMinVal0Significant, tickRangeMarginPercentage, maxTicks);
                    return ticks;
                }
            }
        } else {
            Timber.w("Serious error with major ticks result in divide by zero. Min: %f Max: %f showZero: %s marginPercentage: %f maxTicks: %d", min, max, isMinVal0Significant, tickRangeMarginPercentage, maxTicks);
        }

        return ticks;
    }
}
