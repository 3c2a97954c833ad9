/*
 * Draws one tab as a custom view: a blue background, a bold white title centred horizontally, and
 * a white underline along the bottom edge when enabled. setTabType sets the title from one of four
 * string resources, and setTabTitle sets it directly. Press and release touches go to a
 * TabTouchListener with the tab as sender, so one listener can serve several tabs.
 */
package com.telrivik.skitracks.customactionbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;

public class CCTab extends View {

    // Properties
    private String tabTitle;
    private boolean showUnderline;

    // Paints
    private float underlineWidth;
    private Paint underlinePaint, textPaint, borderPaint;

    TabTouchListener touchListener;

    /**
     * Converted from 12sp to pixels when the field is initialised, which runs before either
     * constructor body calls initPaints, so textPaint picks it up.
     */
    private float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, CoreApplication.getAppContext().getResources().getDisplayMetrics());

    public CCTab(Context context) {
        super(context);

        initPaints();
    }

    public CCTab(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    /**
     * Both constructors call this; dp sizes become pixels here, so at a density of 2 the 3dp
     * underline is 6px wide.
     */
    public void initPaints() {

        setBackgroundColor(getResources().getColor(R.color.skitracks_blue));

        //underlinePaint
        underlinePaint = new Paint();
        underlineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        underlinePaint.setStrokeWidth(underlineWidth);
        underlinePaint.setColor(getResources().getColor(R.color.whiteColor));


        //text paint
        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);


        //border paint
        borderPaint = new Paint();
        float dipWidth = 1;
        borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipWidth, getResources().getDisplayMetrics()));
        borderPaint.setColor(Color.WHITE);
    }

    public enum TabType
    {
        TRACKTAB,
        MAPTAB,
        PROFILETAB,
        ANALYSISTAB
    }

    public String getTabTitle() {
        return tabTitle;
    }

    /**
     * Sets the title to the localised string for the type; the default branch leaves the current
     * title as it was.
     */
    public void setTabType(TabType type) {

        switch(type) {
            case TRACKTAB:
                this.tabTitle = CoreApplication.getAppContext().getResources().getString(R.string.track_tab);
                break;
            case MAPTAB:
                this.tabTitle = CoreApplication.getAppContext().getResources().getString(R.string.map_tab);
                break;
            case PROFILETAB:
                this.tabTitle = CoreApplication.getAppContext().getResources().getString(R.string.profile_tab);
                break;
            case ANALYSISTAB:
                this.tabTitle = CoreApplication.getAppContext().getResources().getString(R.string.analysis_tab);
                break;
            default:
                break;
        }
    }


    @Override
    public void onDraw(Canvas canvas) {

        // A title must be set before the first draw. With centre alignment, width/2 is the middle
        // of the text, while height/2 is its baseline, so the text sits just above the vertical
        // middle.
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();

        // Draw tab title
        canvas.drawText(tabTitle, width/2, height/2, textPaint);

        // DrawUnderLine
        if(showUnderline) {
            // A stroke is centred on its y, so drawing it half a stroke above the bottom puts its
            // lower edge on the bottom edge; a 6px stroke at height 100 is drawn at y 97.
            canvas.drawLine(0, height - underlineWidth/(float)2, width, height - underlineWidth/(float)2, underlinePaint);
        }
    }

    public void setTabTitle(String title) {
        tabTitle = title;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Every action returns true, so the view receives the whole gesture. Only down and up
        // reach the listener, which must be assigned before the first touch.
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                touchListener.onTabPressed(this);
                return true;

            case MotionEvent.ACTION_UP:
                touchListener.onTabReleased(this);
                return true;
        }

        return true;
    }

    // External listener
    public interface TabTouchListener {
        void onTabPressed(CCTab sender);
        void onTabReleased(CCTab sender);
    }
}
