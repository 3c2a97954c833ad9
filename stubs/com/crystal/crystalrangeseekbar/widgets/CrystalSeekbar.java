// Stand-in for the CrystalRangeSeekbar library's CrystalSeekbar widget, which is not served: a
// horizontal bar with one thumb between 0 and a maximum. The thumb is dragged, or placed from code
// with setMinStartValue(..).apply(); either way the listener is told the new value. The thumb
// keeps its place along the bar when the maximum changes.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

public class CrystalSeekbar extends View {

    private float maxValue = 100f;
    private float startValue;
    // Thumb position along the bar, 0 to 1.
    private float position;
    private OnSeekbarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CrystalSeekbar(Context context) {
        this(context, null);
    }

    public CrystalSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrystalSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        // Attributes from a layout are passed on to View but none of this widget's own settings
        // are read from them, unlike the library, whose CrystalSeekbar reads its colours, limits
        // and thumb settings from XML attributes.
        super(context, attrs, defStyleAttr);
    }

    /** The listener is told the current value at once, then on every change. */
    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        this.listener = listener;
        if (listener != null) listener.valueChanged(position * maxValue);
    }

    public CrystalSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    /** Where apply() puts the thumb. */
    public CrystalSeekbar setMinStartValue(float value) {
        startValue = value;
        return this;
    }

    /** Moves the thumb to the start value, kept within 0..max. */
    public void apply() {
        setValue(startValue);
    }

    private void setValue(float newValue) {
        position = maxValue > 0 ? Math.max(0f, Math.min(1f, newValue / maxValue)) : 0f;
        if (listener != null) listener.valueChanged(position * maxValue);
        invalidate();
    }

    private float thumbRadius() {
        return 8 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = thumbRadius();
        float left = getPaddingLeft() + r;
        float right = getWidth() - getPaddingRight() - r;
        float y = getHeight() / 2f;
        float x = left + (right - left) * position;
        paint.setStrokeWidth(r / 2);
        paint.setColor(Color.GRAY);
        canvas.drawLine(left, y, right, y, paint);
        paint.setColor(isEnabled() ? Color.WHITE : Color.LTGRAY);
        canvas.drawLine(left, y, x, y, paint);
        canvas.drawCircle(x, y, r, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float r = thumbRadius();
        float left = getPaddingLeft() + r;
        float right = getWidth() - getPaddingRight() - r;
        if (right <= left) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            if (action == MotionEvent.ACTION_DOWN && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            setValue(Math.max(0f, Math.min(1f, (event.getX() - left) / (right - left))) * maxValue);
        }
        return true;
    }
}
