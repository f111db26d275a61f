/*
 * A started service that adds one ImageView to the WindowManager as an overlay window and keeps it
 * while the service lives. Dragging moves the window by rewriting the shared layout params and
 * calling updateViewLayout. A touch that stays within the touch slop is treated as a click, which
 * reopens the app and stops the service. floatingView is non-null only while the view is added: it
 * stops repeated start commands from adding a second bubble, and it tells onDestroy what to
 * remove.
 */
package com.obvalin.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

/**
 * The floating bubble shown over the navigation app: it can be dragged around, and a tap brings
 * the user back to the app and removes the bubble.
 */
public class GeanieView extends Service {
    private static final String TAG = GeanieView.class.getSimpleName();
    private WindowManager windowManager;
    private View floatingView;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (floatingView == null) {
            try {
                showFloatingView();
            } catch (Exception e) {
                Log.e(TAG, "showFloatingView: " + e.getMessage());
                // If the view cannot be built or added, the service stops itself instead of
                // running with no bubble.
                stopSelf();
            }
        }
        // After the process is killed, the system does not recreate the service, so the bubble
        // reappears only on an explicit start.
        return START_NOT_STICKY;
    }

    @SuppressWarnings("deprecation")
    private void showFloatingView() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        int size = Utils.dpToPx(this, 56);
        int padding = Utils.dpToPx(this, 4);
        ImageView bubble = new ImageView(this);
        bubble.setImageResource(R.mipmap.ic_launcher);
        bubble.setPadding(padding, padding, padding, padding);
        bubble.setContentDescription(getString(R.string.app_name));

        // Android 8.0 and later accept only TYPE_APPLICATION_OVERLAY for app overlay windows;
        // earlier versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, x and y are offsets from the top-left corner, so the bubble
        // starts at the left edge, 100 dp down.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        params.y = Utils.dpToPx(this, 100);

        final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        bubble.setOnTouchListener(new View.OnTouchListener() {
            private int startX, startY;
            private float touchX, touchY;
            private boolean moved;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are stored because the view itself moves under
                        // the finger, which makes view-relative coordinates unstable.
                        startX = params.x;
                        startY = params.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - touchX;
                        float dy = event.getRawY() - touchY;
                        // Once the slop is passed, moved stays true, so later small steps still
                        // follow the finger. For example, with a slop of 8, dx 5 does nothing and
                        // dx 10 places the window at startX+10.
                        if (moved || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                            moved = true;
                            params.x = startX + (int) dx;
                            params.y = startY + (int) dy;
                            windowManager.updateViewLayout(floatingView, params);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Only a touch that never moved counts as a click; performClick also sends
                        // the accessibility click event.
                        if (!moved) {
                            view.performClick();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToApp();
                // Stopping the service leads to onDestroy, which removes the bubble.
                stopSelf();
            }
        });
        floatingView = bubble;
        windowManager.addView(floatingView, params);
    }

    private void returnToApp() {
        Intent intent = null;
        Activity activity = AppManager.getInstance().getActivity();
        if (activity != null && !activity.isFinishing()) {
            // REORDER_TO_FRONT brings the existing instance of the current activity forward. With
            // no live activity, the package's launch intent is used instead.
            intent = new Intent(this, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        if (intent == null) {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (intent != null) {
            // NEW_TASK is required to start an activity from a service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "returnToApp: " + e.getMessage());
            }
        }
    }

    @Override
    public void onDestroy() {
        if (floatingView != null && windowManager != null) {
            try {
                windowManager.removeView(floatingView);
            } catch (Exception e) {
                Log.e(TAG, "onDestroy: " + e.getMessage());
            }
            // Cleared so a later onDestroy does not try to remove the view again.
            floatingView = null;
        }
        super.onDestroy();
    }
}
