/*
 * A map fragment whose created view is wrapped in a TouchableWrapper, so touch callbacks can be
 * attached through setTouchListener. The view tree shows the wrapper, while getView returns the
 * inner map view.
 */
package com.obvalin.mapfiles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class TouchableMapFragment extends SupportMapFragment {
    private TouchableWrapper mTouchView;
    private View mOriginalContentView;

    /**
     * mTouchView is assigned only in onCreateView, so this must be called after the view has been
     * created.
     */
    public void setTouchListener(TouchableWrapper.OnTouchListener listener) {
        mTouchView.setTouchListener(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);
        mTouchView = new TouchableWrapper(getActivity());
        // The map view becomes the wrapper's child, and the wrapper is what gets inserted into the
        // layout.
        mTouchView.addView(mOriginalContentView);
        return mTouchView;
    }

    @Override
    public View getView() {
        // Returns the unwrapped map view rather than the wrapper that onCreateView returned.
        return mOriginalContentView;
    }
}
