/*
 * A horizontal scroller that forwards every scroll position change, along with itself as the
 * source, to one optional listener. It can be used to keep another view in step with this one.
 */
package com.obvalin.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HorizontalScrollViewForDateView extends HorizontalScrollView {
    private OnScrollChangedListener mOnScrollChangedListener;

    public HorizontalScrollViewForDateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HorizontalScrollViewForDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalScrollViewForDateView(Context context) {
        super(context);
    }


    //simply a listener that we can set to listen (Is being called from onScrollChange method in this view)
    public interface OnScrollChangedListener {
        public void onScrollChanged(HorizontalScrollViewForDateView source, int l, int t, int oldl, int oldt);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener mOnScrollChangedListener) {
        this.mOnScrollChangedListener = mOnScrollChangedListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass runs first so its own scroll handling is done before the listener reads
        // the new offsets.
        super.onScrollChanged(l, t, oldl, oldt);
        // A listener is optional; with none set, scrolling behaves like a plain
        // HorizontalScrollView.
        if(mOnScrollChangedListener != null) mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
    }
}
