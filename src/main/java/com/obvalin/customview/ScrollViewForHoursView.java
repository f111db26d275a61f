/*
 * A vertical scroller that forwards every scroll position change, along with itself as the source,
 * to one optional listener.
 */
package com.obvalin.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewForHoursView extends ScrollView {

    private OnScrollChangedListener mOnScrollChangedListener;

    public ScrollViewForHoursView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollViewForHoursView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewForHoursView(Context context) {
        super(context);
    }


    //simply a listener that we can set to listen (Is being called from onScrollChange method in this view)
    public interface OnScrollChangedListener {
        /**
         * The source is typed as a plain ScrollView, so a listener receives this view without a
         * cast.
         */
        public void onScrollChanged(ScrollView source, int l, int t, int oldl, int oldt);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener mOnScrollChangedListener) {
        this.mOnScrollChangedListener = mOnScrollChangedListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, the change is only handled by ScrollView.
        if(mOnScrollChangedListener != null) mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
    }
}
