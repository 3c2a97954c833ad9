/*
 * Both touch entry points check the flag first. While paging is off, the pager neither intercepts
 * touches from its children nor handles them itself. The flag starts true and keeps its value
 * until it is set again.
 */
package com.telrivik.skitracks;

import android.content.Context;
import android.support.wearable.view.GridViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Grid pager whose swiping can be turned off, so WearActivity can hold the user on the action page
 * until a recording exists; setCurrentItem still moves it.
 */
public class CustomGridViewPager extends GridViewPager {

    private boolean pagingEnabled = true;

    public CustomGridViewPager(Context context) {
        super(context);
    }

    public CustomGridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When paging is disabled the super call is skipped entirely and false is returned, so
        // child views keep the gesture.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
