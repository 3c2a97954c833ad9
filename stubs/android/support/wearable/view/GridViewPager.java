// Stand-in for the Wear support library's GridViewPager (android.support.wearable.view), which is
// not served: shows one page of its adapter's grid at a time. A horizontal swipe moves to the next
// or previous column of the row, a vertical swipe to the first column of the next or previous row.
// Pages change at once, without a scroll animation.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {

    private GridPagerAdapter adapter;
    private int row;
    private int column;
    private float downX;
    private float downY;
    private final int touchSlop;

    public GridViewPager(Context context) {
        this(context, null);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        if (getId() == View.NO_ID) setId(View.generateViewId());
    }

    /** Shows the adapter's first page. */
    public void setAdapter(GridPagerAdapter adapter) {
        this.adapter = adapter;
        row = 0;
        column = 0;
        if (adapter != null && adapter.getRowCount() > 0) adapter.showPage(this, 0, 0);
    }

    /** x is the column and y the row of the page shown. */
    public Point getCurrentItem() {
        return new Point(column, row);
    }

    /** Shows the page at (row, column), each kept within the grid; smoothScroll is not animated. */
    public void setCurrentItem(int row, int column, boolean smoothScroll) {
        if (adapter == null || adapter.getRowCount() == 0) return;
        int newRow = Math.max(0, Math.min(adapter.getRowCount() - 1, row));
        int newColumn = Math.max(0, Math.min(adapter.getColumnCount(newRow) - 1, column));
        if (newRow == this.row && newColumn == this.column) return;
        this.row = newRow;
        this.column = newColumn;
        adapter.showPage(this, newRow, newColumn);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Taken over from the page once the finger has clearly moved.
            return Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            // A page turns on any drag longer than the touch slop, judged only when the finger
            // lifts; the Wear library's pager instead drags the pages along with the finger and
            // settles them by distance and fling speed.
            if (Math.abs(dx) > touchSlop && Math.abs(dx) >= Math.abs(dy)) {
                setCurrentItem(row, column + (dx < 0 ? 1 : -1), true);
            } else if (Math.abs(dy) > touchSlop) {
                setCurrentItem(row + (dy < 0 ? 1 : -1), 0, true);
            }
        }
        return true;
    }
}
