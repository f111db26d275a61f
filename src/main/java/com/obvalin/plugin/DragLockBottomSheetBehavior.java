/*
 * A bottom sheet behavior that the user cannot move by touch or by nested scrolling. The touch
 * handlers return false, nested pre-scroll and stop do nothing, and flings are declined, so
 * gestures do not move the sheet.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

class DragLockBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {


    public DragLockBottomSheetBehavior() {
        super();
    }

    public DragLockBottomSheetBehavior(
            Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores touches so the sheet cannot be dragged.
     */
    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, final V child, MotionEvent event) {
        return false;
    }

    /**
     * Whether to accept the scroll is left to the base class. Because onNestedPreScroll below
     * consumes nothing, the scrolling child keeps all of the motion.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes, int type) {
        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed, int type) {

    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int type) {

    }

    /**
     * Returning false leaves the fling to the scrolling child.
     */
    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY, boolean consumed) {
        return false;
    }
}
