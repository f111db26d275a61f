/*
 * Turns raw touch events on a view into swipe and tap callbacks by passing each event to a
 * GestureDetector driven by an inner listener. The inner listener classifies each fling by its
 * dominant axis, applies distance and speed thresholds, and calls one of the outer class's hooks.
 * Subclasses override the public hooks onSwipeLeft, onSwipeRight and onClick. The vertical hooks
 * are private and empty, so vertical flings are consumed but do nothing visible.
 */
package com.obvalin.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context ctx) {
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's return value tells the view whether this listener consumed the event.
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    private void onSwipeTop() {
    }

    private void onSwipeBottom() {
    }

    public void onClick() {

    }

    /**
     * Thresholds are compared against pixel distances and pixels-per-second velocities, and both
     * must be strictly exceeded.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event claims the gesture; with false the view stops
            // sending the rest of it, and no fling is ever seen.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // The larger absolute movement picks the axis. For example, diffX = 150, diffY =
                // 40 and velocityX = 300 is horizontal and passes both thresholds (150 > 100, 300
                // > 100). Because diffX is positive, it calls onSwipeLeft and reports the fling as
                // handled.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeLeft();
                        } else {
                            onSwipeRight();
                        }
                        result = true;
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeBottom();
                        } else {
                            onSwipeTop();
                        }
                        result = true;
                    }

                }
            } catch (Exception exception) {
                // Any exception is printed and result stays false, so the fling is reported as
                // unhandled.
                exception.printStackTrace();
            }
            return result;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            onClick();
            return super.onSingleTapConfirmed(event);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // A double tap also calls onClick, so a subclass sees a click for each confirmed
            // single tap and for each double tap.
            onClick();
            return super.onDoubleTap(event);
        }
    }
}
