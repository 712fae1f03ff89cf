/*
 * Keeps one marker position and a flag for whether to draw it. onTouchEvent updates both and
 * reports percentages to a single listener, and onDraw centres the drawable on the stored point.
 * Only the listener's onValueEnd result decides whether the marker survives a release, and reset
 * clears it from outside. A drawable must be set before a touch makes the marker visible.
 */
package com.lordavia.audiofitplus.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An XY pad: the touch point gives two values, 0..100 from left to right and 0..100 from bottom to
 * top, and a marker is drawn under the finger. On release the listener decides whether the marker
 * stays.
 */
public class EffectTouchView extends View {

    public interface EffectValueListener {
        void onValueStart(EffectTouchView touchView, int xPercent, int yPercent);

        void onValueChanged(EffectTouchView touchView, int xPercent, int yPercent);

        /**
         * Returns true to keep the marker after release, false to remove it.
         */
        boolean onValueEnd(EffectTouchView touchView);
    }

    private Drawable pointDrawable;
    private EffectValueListener effectValueListener;
    private boolean showPoint;
    private float pointX, pointY;

    public EffectTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchViewImageResource(int resId) {
        pointDrawable = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public void setEffectValueListener(EffectValueListener listener) {
        effectValueListener = listener;
    }

    /**
     * Removes the marker.
     */
    public void reset() {
        showPoint = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showPoint) {
            // The bounds are recomputed on every draw from the intrinsic size, so the drawable
            // keeps its own size and is centred on the touch point.
            int halfWidth = pointDrawable.getIntrinsicWidth() / 2;
            int halfHeight = pointDrawable.getIntrinsicHeight() / 2;
            int x = (int) pointX;
            int y = (int) pointY;
            pointDrawable.setBounds(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
            pointDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The point is clamped to the view, so dragging past an edge keeps reporting 0 or 100 and
        // the marker stays inside.
        pointX = Math.max(0, Math.min(getWidth(), event.getX()));
        pointY = Math.max(0, Math.min(getHeight(), event.getY()));
        int xPercent = (int) (pointX * 100 / getWidth());
        // y is flipped because screen y grows downwards. On a 200 px tall view, a touch at y = 50
        // gives (200 - 50) * 100 / 200 = 75.
        int yPercent = (int) ((getHeight() - pointY) * 100 / getHeight());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over a drag that starts here.
                getParent().requestDisallowInterceptTouchEvent(true);
                showPoint = true;
                effectValueListener.onValueStart(this, xPercent, yPercent);
                break;
            case MotionEvent.ACTION_MOVE:
                effectValueListener.onValueChanged(this, xPercent, yPercent);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A lift and a cancelled gesture end the value in the same way.
                showPoint = effectValueListener.onValueEnd(this);
                break;
        }
        invalidate();
        // Returning true for every event makes the view receive the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }
}
