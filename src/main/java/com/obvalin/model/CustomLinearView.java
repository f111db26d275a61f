/*
 * A plain View subclass that adds no behavior. Its four constructors forward unchanged to View, so
 * it can be created from code or inflated from XML layouts with attributes and style defaults.
 */
package com.obvalin.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CustomLinearView extends View {


    public CustomLinearView(Context context) {
        super(context);
    }

    public CustomLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLinearView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomLinearView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

}
