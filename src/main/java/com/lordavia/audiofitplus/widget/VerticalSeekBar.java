/*
 * Reuses the SeekBar's horizontal drawing and progress logic by swapping the axes. onMeasure and
 * onSizeChanged give the base class the width and height exchanged, onDraw rotates the canvas, and
 * this class handles touches itself, mapping the y coordinate to progress. The listener is also
 * stored here because onTouchEvent makes the start and stop callbacks, so one must be set before
 * the bar is touched.
 */
package com.lordavia.audiofitplus.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: the bottom is 0 and the top is the maximum. It is measured and laid
 * out with width and height swapped and drawn rotated by -90 degrees.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        // Kept to report the start and end of a touch, which this class tracks itself.
        changeListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with the specs swapped and the result flipped back, so a bar that the base
        // class measures as long and thin ends up tall and narrow.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The sizes are passed swapped, so the base class lays its track out along the view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The base class places the thumb along getWidth(); laying out again with the sizes
        // swapped puts it along the height.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 puts the horizontal track above the view. The translate by -height along
        // the rotated axis brings it back into view, with progress rising from bottom to top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                getParent().requestDisallowInterceptTouchEvent(true);
                changeListener.onStartTrackingTouch(this);
                setProgressFromTouch(event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressFromTouch(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // The release position is applied before the stop callback, so the listener sees
                // the final progress in onStopTrackingTouch.
                setProgressFromTouch(event.getY());
                // fall through
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                changeListener.onStopTrackingTouch(this);
                break;
        }
        // Every event is consumed, so the base class's horizontal touch handling never runs.
        return true;
    }

    /**
     * Maps y to progress. Drawn rotated, the left padding lies at the bottom and the right padding
     * at the top.
     */
    private void setProgressFromTouch(float y) {
        // Example: a height of 300 with left and right padding of 10 leaves 280 px. A touch at y =
        // 150 gives (300 - 10 - 150) / 280 = 0.5, half the maximum.
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        float scale = (getHeight() - getPaddingLeft() - y) / available;
        // Touches inside the padding or beyond the view clamp to 0 or the maximum.
        scale = Math.max(0, Math.min(1, scale));
        setProgress(Math.round(scale * getMax()));
    }
}
