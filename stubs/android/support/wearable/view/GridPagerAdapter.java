// Stand-in for the Wear support library's GridPagerAdapter (android.support.wearable.view), which
// is not served: the pages of a GridViewPager, in rows each of some columns.
package android.support.wearable.view;

import android.view.ViewGroup;

/**
 * Pages are put in through showPage here, unlike the Wear library's adapter, which works through
 * instantiateItem and destroyItem.
 */
public abstract class GridPagerAdapter {

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    /** Puts the page at (row, column) into container in place of the page shown before. */
    protected abstract void showPage(ViewGroup container, int row, int column);
}
