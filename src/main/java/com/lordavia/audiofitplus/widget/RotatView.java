/*
 * Holds the current rotation in degree, which setDegree sets from outside and a drag changes;
 * onDraw builds its matrix from that value on every draw. A gesture is tracked from ACTION_DOWN.
 * moved records that the touch slop was passed, rotating records that a turn began, and lastAngle
 * holds the finger's angle at the previous event, so each move adds only the change. Listener
 * calls come as onRotateStart, then onRotate repeatedly, then onRotateEnd, or as a single onTap.
 * maxDegree starts at 0, so until it is set every turn is clamped to 0.
 */
package com.lordavia.audiofitplus.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A jog disc: draws its bitmap turned by the current degree. While rotation is allowed, a drag
 * turns it around the centre and reports the accumulated degree, kept between 0 and the maximum.
 * A touch that does not move is a tap.
 */
public class RotatView extends View {

    public interface DegreeListener {
        void onRotateStart(float degree);

        void onRotate(float degree);

        void onRotateEnd(float degree);

        void onTap();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    /**
     * How far in pixels a finger may drift before a touch counts as a drag rather than a tap; the
     * platform scales it for screen density.
     */
    private final int touchSlop;
    private Bitmap rotatBitmap;
    private DegreeListener degreeListener;
    private boolean canRotate;
    /**
     * The accumulated turn in degrees. It can exceed 360, and onDraw shows only its remainder.
     */
    private float degree;
    private float maxDegree;
    private float downX, downY;
    private float lastAngle;
    private boolean moved;
    private boolean rotating;

    public RotatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRotatBitmap(Bitmap bitmap) {
        rotatBitmap = bitmap;
        invalidate();
    }

    public void setDegreeListener(DegreeListener listener) {
        degreeListener = listener;
    }

    public void setCanRotate(boolean canRotate) {
        this.canRotate = canRotate;
    }

    public void setMaxDegree(float maxDegree) {
        this.maxDegree = maxDegree;
    }

    public void setDegree(float degree) {
        this.degree = degree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap is scaled to fit the smaller side and turned around the view's centre.
        float scale = Math.min((float) getWidth() / rotatBitmap.getWidth(),
                (float) getHeight() / rotatBitmap.getHeight());
        matrix.reset();
        // Post-operations apply in order: move the bitmap's centre to the origin, scale, rotate
        // about the origin, then move to the view's centre. In a different order the bitmap would
        // turn around its corner.
        matrix.postTranslate(-rotatBitmap.getWidth() / 2f, -rotatBitmap.getHeight() / 2f);
        matrix.postScale(scale, scale);
        // A degree of 450 is drawn as 90.
        matrix.postRotate(degree % 360);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(rotatBitmap, matrix, paint);
    }

    private float angleOf(float x, float y) {
        // atan2 gives -180..180 around the view's centre. Because screen y points down, a
        // clockwise drag increases the angle, matching the clockwise turn that postRotate gives.
        return (float) Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastAngle = angleOf(x, y);
                moved = false;
                rotating = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A drag while rotation is off still sets moved, so the release counts neither as
                // a turn nor as a tap. canRotate is checked only at the moment the slop is first
                // crossed.
                if (!moved && Math.hypot(x - downX, y - downY) > touchSlop) {
                    moved = true;
                    if (canRotate) {
                        rotating = true;
                        degreeListener.onRotateStart(degree);
                    }
                }
                if (rotating) {
                    float angle = angleOf(x, y);
                    // The step is taken the short way round, so crossing +-180 does not jump.
                    float delta = angle - lastAngle;
                    // Example: going from 170 to -170 gives a raw step of -340, corrected to +20.
                    if (delta > 180) {
                        delta -= 360;
                    } else if (delta < -180) {
                        delta += 360;
                    }
                    lastAngle = angle;
                    // Each step is clamped on its own, so turning back past 0 stops at 0, and
                    // reversing afterwards moves off 0 at once without unwinding the overshoot.
                    degree = Math.max(0, Math.min(maxDegree, degree + delta));
                    invalidate();
                    degreeListener.onRotate(degree);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (rotating) {
                    rotating = false;
                    degreeListener.onRotateEnd(degree);
                } else if (!moved) {
                    degreeListener.onTap();
                }
                return true;
            // A cancelled gesture never counts as a tap.
            case MotionEvent.ACTION_CANCEL:
                if (rotating) {
                    rotating = false;
                    degreeListener.onRotateEnd(degree);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
