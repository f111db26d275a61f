/*
 * Passes press, move and release events to the RecordView attached with setRecordView, which keeps
 * the recording state. Until one is attached, or while the button is disabled, touches get
 * ordinary image view handling. The button grows while pressed and shrinks back on release or
 * cancel.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The microphone button of a {@link RecordView}: press and hold to record, slide left to cancel,
 * release to finish.
 */
public class RecordButton extends AppCompatImageView {
    private RecordView recordView;

    public RecordButton(Context context) {
        super(context);
        init();
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (getDrawable() == null) {
            // The default microphone icon is used only when the layout set no image.
            setImageResource(android.R.drawable.ic_btn_speak_now);
        }
        setClickable(true);
    }

    public void setRecordView(RecordView recordView) {
        this.recordView = recordView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a RecordView or while disabled, the button handles touches like a plain image
        // view.
        if (recordView == null || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    // Stops scrolling parents from taking over the gesture while the finger slides
                    // left to cancel.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                setPressedScale(true);
                recordView.onActionDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                recordView.onActionMove(event);
                break;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture is treated like a release, so recording still ends when the
            // system takes the touch away.
            case MotionEvent.ACTION_CANCEL:
                setPressedScale(false);
                recordView.onActionUp();
                break;
            default:
                break;
        }
        // Every event is consumed so that MOVE and UP keep arriving at this view.
        return true;
    }

    private void setPressedScale(boolean pressed) {
        float scale = pressed ? 1.3f : 1f;
        // Grows to 1.3 times size over 100 ms while pressed and returns to 1 on release.
        animate().scaleX(scale).scaleY(scale).setDuration(100).start();
    }
}
