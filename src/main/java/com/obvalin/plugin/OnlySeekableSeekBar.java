/*
 * Decides at ACTION_DOWN whether the touch started on the thumb and keeps that choice for the
 * whole gesture. Only an accepted gesture is passed to the normal SeekBar handling, and the flag
 * is cleared when the gesture ends.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A SeekBar that moves only when its thumb is dragged: a touch that does not start on the thumb
 * is ignored, so tapping the track does not jump the progress.
 */
public class OnlySeekableSeekBar extends AppCompatSeekBar {
    private boolean isDraggingThumb;

    public OnlySeekableSeekBar(Context context) {
        super(context);
    }

    public OnlySeekableSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlySeekableSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The choice is made only on the first touch, so a drag may later leave the thumb area
            // without being dropped.
            isDraggingThumb = isOnThumb(event.getX());
        }
        if (!isDraggingThumb) {
            // Returning false on ACTION_DOWN means this view is not sent the rest of that gesture.
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // The flag is cleared before the superclass handles the final event, so the next
            // gesture starts fresh.
            isDraggingThumb = false;
        }
        return super.onTouchEvent(event);
    }

    private boolean isOnThumb(float x) {
        Drawable thumb = getThumb();
        if (thumb == null) {
            return false;
        }
        Rect bounds = thumb.getBounds();
        // Thumb bounds are relative to the padded track, so adding left padding and removing the
        // thumb offset gives the thumb's left edge in view coordinates.
        int left = bounds.left + getPaddingLeft() - getThumbOffset();
        // 8dp of slack on each side of the thumb, for example 16px at density 2.
        int slop = (int) (8 * getResources().getDisplayMetrics().density);
        return x >= left - slop && x <= left + bounds.width() + slop;
    }
}
