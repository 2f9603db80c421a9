/*
 * Draws and handles a single pan knob. A touch keeps the knob's start point and start value, and
 * each move sets a new value from the whole drag so far rather than adding step by step.
 * setProgress clamps the value, redraws, and tells the listener. The fromUser flag tells the
 * listener whether a drag or the code set the value, and the start and stop calls bracket each
 * drag.
 */
package com.fennotro.cbt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round pan control: progress from -1 (left) through 0 (middle) to 1 (right), drawn as a knob
 * whose pointer turns from -135° to 135°. Dragging right or up turns it right; a drag of the
 * knob's width turns it by 1.
 */
public class KnobView extends View {

    /**
     * Gets each clamped value from a drag or from setProgress, plus the value when a touch starts
     * and when it ends or is cancelled.
     */
    public interface OnProgressChangeListener {
        void onProgressChanged(boolean fromUser, float progress);

        void onStartTrackingTouch(KnobView knobView, float progress);

        void onStopTrackingTouch(KnobView knobView, float progress);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnProgressChangeListener listener;
    private float progress;
    private float downX;
    private float downY;
    /**
     * Value at ACTION_DOWN, so each move is measured from the touch start and small drift does not
     * build up.
     */
    private float downProgress;

    public KnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressChangeListener(Context context, OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(float progress) {
        setProgress(progress, false);
    }

    private void setProgress(float value, boolean fromUser) {
        // Clamps to -1..1, so a drag past either end stops there; for example 1.4 becomes 1.
        progress = Math.max(-1f, Math.min(1f, value));
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(fromUser, progress);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.9f;
        paint.setColor(0xFF55606E);
        canvas.drawCircle(cx, cy, radius, paint);
        // Degrees on a y-down canvas: 0 gives -90, straight up; 1 gives 45, lower right; -1 gives
        // -225, lower left.
        double angle = Math.toRadians(progress * 135 - 90);
        paint.setColor(0xFF2E9E5B);
        paint.setStrokeWidth(radius / 4);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * radius, cy + (float) Math.sin(angle) * radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag once it starts.
                getParent().requestDisallowInterceptTouchEvent(true);
                downX = event.getX();
                downY = event.getY();
                downProgress = progress;
                if (listener != null) {
                    listener.onStartTrackingTouch(this, progress);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Right and up both add. With a width of 200, a drag 50 right and 50 up adds (50 +
                // 50) / 200 = 0.5. Math.max guards a zero width before layout.
                setProgress(downProgress + ((event.getX() - downX) - (event.getY() - downY)) / Math.max(1, getWidth()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lets the parent intercept touches again once the drag ends or is cancelled.
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this, progress);
                }
                return true;
            default:
                return false;
        }
    }
}
