// Stand-in for the ConnectionIndicatorView widget (com.stustirling.connectionindicator), which is
// not served: signal bars of rising height, the first connectionLevel of them lit. While searching
// (startGpsAnimation) the lit bars step up one at a time and wrap round, until a level is set or
// stopGpsAnimation is called.
package com.stustirling.connectionindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ConnectionIndicatorView extends View {

    private static final long STEP_MILLIS = 400;

    private final int barCount = 4;
    private int connectionLevel;
    private int animationLevel;
    private boolean animatingStep;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            animationLevel = (animationLevel + 1) % (barCount + 1);
            invalidate();
            postDelayed(this, STEP_MILLIS);
        }
    };

    public ConnectionIndicatorView(Context context) {
        this(context, null);
    }

    public ConnectionIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectionIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getBarCount() {
        return barCount;
    }

    public int getConnectionLevel() {
        return connectionLevel;
    }

    /** Shows level lit bars (0 to barCount); ends a running search animation. */
    public void setConnectionLevel(int level) {
        stopGpsAnimation();
        connectionLevel = Math.max(0, Math.min(barCount, level));
        invalidate();
    }

    public void startGpsAnimation() {
        if (animatingStep) return;
        animatingStep = true;
        animationLevel = 0;
        postDelayed(step, STEP_MILLIS);
        invalidate();
    }

    public void stopGpsAnimation() {
        animatingStep = false;
        removeCallbacks(step);
        invalidate();
    }

    public boolean isAnimatingStep() {
        return animatingStep;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int lit = animatingStep ? animationLevel : connectionLevel;
        float left = getPaddingLeft();
        float bottom = getHeight() - getPaddingBottom();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = bottom - getPaddingTop();
        float slot = width / barCount;
        for (int i = 0; i < barCount; i++) {
            paint.setColor(i < lit ? Color.WHITE : Color.argb(77, 255, 255, 255));
            float top = bottom - height * (i + 1) / barCount;
            canvas.drawRect(left + i * slot + slot * 0.15f, top, left + (i + 1) * slot - slot * 0.15f, bottom, paint);
        }
    }
}
