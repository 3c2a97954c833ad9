// Stand-in for the CrystalRangeSeekbar library's CrystalRangeSeekbar widget, which is not served:
// a horizontal bar with two thumbs, a low and a high value between 0 and a maximum. The thumbs are
// dragged, or placed from code with setMinStartValue / setMaxStartValue then apply(); either way
// the listener is told both values. The thumbs keep their place along the bar when the maximum
// changes, so a new bar spans the whole range.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

public class CrystalRangeSeekbar extends View {

    private float maxValue = 100f;
    private float minStartValue;
    private float maxStartValue = 100f;
    // Thumb positions along the bar, 0 to 1.
    private float low;
    private float high = 1f;
    private boolean draggingMin;
    private OnRangeSeekbarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        // The attributes are passed to View only; the library's widget reads its minimum, maximum,
        // start values and colours from layout attributes.
        super(context, attrs, defStyleAttr);
    }

    /** The listener is told the current values at once, then on every change. */
    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
        if (listener != null) listener.valueChanged(low * maxValue, high * maxValue);
    }

    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    /** Where apply() puts the low thumb. */
    public CrystalRangeSeekbar setMinStartValue(float value) {
        minStartValue = value;
        return this;
    }

    /** Where apply() puts the high thumb. */
    public CrystalRangeSeekbar setMaxStartValue(float value) {
        maxStartValue = value;
        return this;
    }

    /** Moves both thumbs to their start values, kept within 0..max and in order. */
    public void apply() {
        setValues(minStartValue, maxStartValue);
    }

    private void setValues(float lowValue, float highValue) {
        high = maxValue > 0 ? Math.max(0f, Math.min(1f, highValue / maxValue)) : 0f;
        low = maxValue > 0 ? Math.max(0f, Math.min(high, lowValue / maxValue)) : 0f;
        if (listener != null) listener.valueChanged(low * maxValue, high * maxValue);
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
        float lowX = left + (right - left) * low;
        float highX = left + (right - left) * high;
        paint.setStrokeWidth(r / 2);
        paint.setColor(Color.GRAY);
        canvas.drawLine(left, y, right, y, paint);
        paint.setColor(isEnabled() ? Color.WHITE : Color.LTGRAY);
        canvas.drawLine(lowX, y, highX, y, paint);
        canvas.drawCircle(lowX, y, r, paint);
        canvas.drawCircle(highX, y, r, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float r = thumbRadius();
        float left = getPaddingLeft() + r;
        float right = getWidth() - getPaddingRight() - r;
        if (right <= left) return false;
        float position = Math.max(0f, Math.min(1f, (event.getX() - left) / (right - left)));
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The thumb nearer the finger is the one that moves.
            draggingMin = Math.abs(position - low) < Math.abs(position - high);
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            if (draggingMin) {
                setValues(Math.min(position, high) * maxValue, high * maxValue);
            } else {
                setValues(low * maxValue, Math.max(position, low) * maxValue);
            }
        }
        return true;
    }
}
