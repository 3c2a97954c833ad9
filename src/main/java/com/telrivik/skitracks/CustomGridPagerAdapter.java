/*
 * Supplies a grid of six rows by two columns of fragments to a wearable grid pager. Column 0 holds
 * one statistics page per row, and column 1 holds an ActionFragment on every row. A new fragment
 * instance is built on each request.
 */
package com.telrivik.skitracks;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.util.Log;

import com.telrivik.skitracks.action.ActionFragment;
import com.telrivik.skitracks.altimeter.AltimeterFragment;
import com.telrivik.skitracks.lastrun.LastRunFragment;
import com.telrivik.skitracks.speed.SpeedFragment;
import com.telrivik.skitracks.summary.SummaryFragment;
import com.telrivik.skitracks.time.TimeFragment;
import com.telrivik.skitracks.vertical.VerticalFragment;

public class CustomGridPagerAdapter extends FragmentGridPagerAdapter {

    private static final String LOG_TAG = "StatsAdapter";

    public CustomGridPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getFragment(int row, int column) {
        Log.d(LOG_TAG, "Row: " + row + " Col: " + column);
        // Row mapping in column 0: 0 summary, 1 speed, 2 altimeter, 3 vertical, 4 last run. Any
        // other row falls through to the time page, and getRowCount limits that to row 5.
        if (column == 0) {
            if (row == 0) {
                return new SummaryFragment();
            } else if (row == 1) {
                return new SpeedFragment();
            } else if (row == 2) {
                return new AltimeterFragment();
            } else if (row == 3) {
                return new VerticalFragment();
            } else if (row == 4) {
                return new LastRunFragment();
            } else {
                return new TimeFragment();
            }
        } else {
            // Every row's second column is the same kind of page, so it is one swipe sideways from
            // any statistic.
            return new ActionFragment();
        }
    }

    @Override
    public int getRowCount() {
        // Must stay in step with getFragment, where rows 0 to 5 map to six distinct pages.
        return 6;
    }

    @Override
    public int getColumnCount(int row) {
        return 2;
    }
}
