/*
 * Shows an indeterminate spinner in the platform's default progress bar style.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The loading spinner of the progress dialog: an indeterminate ProgressBar.
 */
public class ProgressWheel extends ProgressBar {

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        // With no style given, it uses the platform progressBarStyle attribute.
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }

    public void spin() {
        setIndeterminate(true);
        // Starts the drawable's animation directly when the drawable supports it.
        if (getIndeterminateDrawable() instanceof android.graphics.drawable.Animatable) {
            ((android.graphics.drawable.Animatable) getIndeterminateDrawable()).start();
        }
    }
}
