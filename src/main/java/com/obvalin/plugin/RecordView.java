/*
 * Runs a recording driven by RecordButton: onActionDown starts it, onActionMove may cancel it, and
 * onActionUp finishes it. isRecording makes move and up events do nothing once recording has
 * stopped, so one gesture reports only one outcome. A main-thread Handler redraws the timer every
 * second until stop or detach. Results go to the optional OnRecordListener.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.listener.OnRecordListener;

import java.util.Locale;

/**
 * The recording strip shown while a {@link RecordButton} is held: a running timer and a
 * "slide to cancel" hint. Holding starts a recording, sliding left far enough cancels it, and
 * releasing finishes it (or reports that it was shorter than a second).
 */
public class RecordView extends LinearLayout {
    /**
     * Measured in milliseconds and compared with a difference of elapsedRealtime readings.
     */
    private static final long MIN_RECORD_TIME = 1000;
    /**
     * Converted to pixels by screen density in onActionMove, so 120dp is 240px at density 2.
     */
    private static final float CANCEL_DISTANCE_DP = 120;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView tvTimer;
    private TextView tvSlideToCancel;
    private OnRecordListener onRecordListener;
    private boolean isRecording;
    private long startTime;
    private float startX;

    /**
     * Re-posts itself every second until removed in stop or onDetachedFromWindow.
     */
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            updateTimer();
            handler.postDelayed(this, 1000);
        }
    };

    public RecordView(Context context) {
        super(context);
        init(context);
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        tvTimer = new TextView(context);
        tvTimer.setTextColor(Color.RED);
        tvTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvSlideToCancel = new TextView(context);
        tvSlideToCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvSlideToCancel.setGravity(Gravity.CENTER);
        tvSlideToCancel.setText(Restring.getString(context, R.string.slide_to_cancel_text));
        addView(tvTimer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(tvSlideToCancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        showRecording(false);
    }

    public void setOnRecordListener(OnRecordListener onRecordListener) {
        this.onRecordListener = onRecordListener;
    }

    void onActionDown(MotionEvent event) {
        isRecording = true;
        // elapsedRealtime keeps counting regardless of changes to the wall clock, so the duration
        // stays correct.
        startTime = SystemClock.elapsedRealtime();
        // Raw screen X is used, so the slide distance does not depend on the button's own scale
        // animation.
        startX = event.getRawX();
        showRecording(true);
        // Removing any pending tick before posting prevents two tick chains running after a
        // repeated press.
        handler.removeCallbacks(timerTick);
        handler.post(timerTick);
        if (onRecordListener != null) {
            onRecordListener.onStart();
        }
    }

    void onActionMove(MotionEvent event) {
        if (!isRecording) {
            return;
        }
        // Only leftward movement counts; a finger right of its start gives 0.
        float slid = Math.max(0, startX - event.getRawX());
        tvSlideToCancel.setTranslationX(-slid);
        // stop clears isRecording, so the following release does nothing and onFinish is not
        // called after onCancel.
        if (slid >= CANCEL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
            stop();
            if (onRecordListener != null) {
                onRecordListener.onCancel();
            }
        }
    }

    void onActionUp() {
        if (!isRecording) {
            return;
        }
        // Elapsed time is read before stop. For example, 999 ms reports onLessThanSecond, and 1000
        // ms reports onFinish(1000).
        long recordTime = SystemClock.elapsedRealtime() - startTime;
        stop();
        if (onRecordListener != null) {
            if (recordTime < MIN_RECORD_TIME) {
                onRecordListener.onLessThanSecond();
            } else {
                onRecordListener.onFinish(recordTime);
            }
        }
    }

    private void stop() {
        isRecording = false;
        handler.removeCallbacks(timerTick);
        showRecording(false);
    }

    private void showRecording(boolean show) {
        // INVISIBLE keeps the strip's space in the layout, so the surrounding views do not shift.
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        tvTimer.setVisibility(visibility);
        tvSlideToCancel.setVisibility(visibility);
        // Resets the slide offset so each recording starts with the hint in place.
        tvSlideToCancel.setTranslationX(0);
        if (show) {
            updateTimer();
        }
    }

    private void updateTimer() {
        long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
        // Shows minutes and zero-padded seconds, so 75 seconds displays as "1:15". Locale.US keeps
        // ASCII digits.
        tvTimer.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the tick stops the handler from posting to a view that is no longer shown.
        handler.removeCallbacks(timerTick);
        super.onDetachedFromWindow();
    }
}
