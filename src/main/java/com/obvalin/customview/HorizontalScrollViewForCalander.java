/*
 * A horizontal scroller that reports every scroll position change to one optional listener and can
 * have user scrolling switched off. When scrolling is disabled, intercepted touches are not taken
 * from children and a touch-down is not claimed. Other touch actions still reach the superclass.
 */
package com.obvalin.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HorizontalScrollViewForCalander extends HorizontalScrollView {

    private OnScrollChangedListener mOnScrollChangedListener;
    /**
     * Scrolling starts enabled; setScrollingEnabled changes it at any time and takes effect on the
     * next touch event.
     */
    private boolean scrollable = true;

    public HorizontalScrollViewForCalander(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HorizontalScrollViewForCalander(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalScrollViewForCalander(Context context) {
        super(context);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener mOnScrollChangedListener) {
        this.mOnScrollChangedListener = mOnScrollChangedListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Errors from the superclass or the listener are printed and swallowed, so a failing
        // listener cannot break scrolling.
        try {
            super.onScrollChanged(l, t, oldl, oldt);
            if (mOnScrollChangedListener != null) mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollable = enabled;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public interface OnScrollChangedListener {
        public void onScrollChanged(HorizontalScrollViewForCalander source, int l, int t, int oldl, int oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN depends on the flag: refusing it stops the view from claiming a new
        // gesture, while moves and ups are still handed to the superclass.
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
