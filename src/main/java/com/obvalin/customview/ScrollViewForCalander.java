/*
 * A vertical scroller that reports every scroll position change to one optional listener and can
 * have user scrolling switched off. With scrolling disabled it does not intercept touches meant
 * for children and does not claim a touch-down. Other actions still reach ScrollView.
 */
package com.obvalin.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollViewForCalander extends ScrollView {

    private OnScrollChangedListener mOnScrollChangedListener;
    /**
     * Starts enabled; when false, only ACTION_DOWN handling and interception change.
     */
    private boolean scrollable = true;

    public ScrollViewForCalander(Context context) {
        super(context);
    }

    public ScrollViewForCalander(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewForCalander(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener mOnScrollChangedListener) {
        this.mOnScrollChangedListener = mOnScrollChangedListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // ScrollView updates its state first; the listener then gets the new offsets l and t
        // together with the previous ones.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedListener != null)
            mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollable = enabled;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public interface OnScrollChangedListener {
        public void onScrollChanged(ScrollViewForCalander source, int l, int t, int oldl, int oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only a touch-down is checked against the flag. All other actions still go to ScrollView.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // if we can scroll pass the event to the superclass
                if (scrollable) return super.onTouchEvent(ev);
                // only continue to handle the touch event if scrolling enabled
                return scrollable; // scrollable is always false at this point
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't do anything with intercepted touch events if
        // we are not scrollable
        if (!scrollable) return false;
        else return super.onInterceptTouchEvent(ev);
    }
}
