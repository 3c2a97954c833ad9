/*
 * Pins down the value-axis TickCalculator and the time-axis AxisTickCalculator with worked ranges.
 * The cases cover nice steps, a start at zero, negative values, a flat line, missing data, the
 * grid-line series and round clock increments.
 */
package com.telrivik.skitracks.maps;

import com.telrivik.skitracks.utils.AxisTickCalculator;
import com.telrivik.skitracks.utils.TickCalculator;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Rules for the graphs' value and time ticks. */
public class TickCalculationTest {

  @Test
  public void valueTicksAreNiceStepsWithinTheLimit() {
    // altitudes 1251..2640 m with 5 % margin: steps of 500
    assertEquals(Arrays.asList(1000.0, 1500.0, 2000.0, 2500.0), TickCalculator.majorTicksLimited(1251.0, 2640.0, false, 0.05, 5));
    // speeds start at zero when zero is significant
    assertEquals(Arrays.asList(0.0, 10.0, 20.0, 30.0), TickCalculator.majorTicksLimited(3.0, 30.6, true, 0.05, 5));
    // below sea level
    assertEquals(Arrays.asList(-430.0, -420.0, -410.0, -400.0, -390.0), TickCalculator.majorTicksLimited(-430.0, -400.0, false, 0.05, 5));
    // a flat line has one tick; no data has none
    assertEquals(Arrays.asList(2.5), TickCalculator.majorTicksLimited(2.5, 2.5, true, 0.05, 5));
    // A missing minimum gives null, not an empty list.
    assertNull(TickCalculator.majorTicksLimited(null, 10.0, false, 0.05, 5));
    // grid lines: the finest step of the 1000/500/250/125/25 series that still gives fewer than
    // 20 lines across the padded range 1181..2709
    List<Double> grid = TickCalculator.majorTicks(1251.0, 2640.0, false, 0.05);
    // The span of 1389 m with 5 % padding on each side gives about 1181.55 to 2709.45. A step of
    // 25 would give over 60 lines, so the step is 125. Ticks run from 1125, the multiple of 125 at
    // or below the padded minimum, to 2625, which is 13 values.
    assertEquals(13, grid.size());
    assertEquals(1125.0, grid.get(0), 1e-9);
    assertEquals(2625.0, grid.get(12), 1e-9);
  }

  @Test
  public void timeTicksFallOnRoundIncrementsInsideTheRange() {
    // The same epoch second as the map tests' first fix.
    double tenOClock = 1610272800;
    // 29 minutes: every 10 minutes, on the clock's tens
    assertEquals(Arrays.asList(tenOClock + 600, tenOClock + 1200), AxisTickCalculator.calculateAxisValues(tenOClock + 4, tenOClock + 1733, 1, 5));
    // 70 seconds: every 15 seconds
    assertEquals(Arrays.asList(tenOClock + 15, tenOClock + 30, tenOClock + 45, tenOClock + 60),
        AxisTickCalculator.calculateAxisValues(tenOClock + 5, tenOClock + 75, 1, 5));
    // a day on the hill, 9:30 to 16:30: every 2 hours
    assertEquals(Arrays.asList(tenOClock, tenOClock + 2 * 3600, tenOClock + 4 * 3600, tenOClock + 6 * 3600),
        AxisTickCalculator.calculateAxisValues(tenOClock - 1800, tenOClock + 6.5 * 3600, 1, 5));
    // too short for any increment
    assertNull(AxisTickCalculator.calculateAxisValues(tenOClock, tenOClock + 10, 1, 5));
  }
}
