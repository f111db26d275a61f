/*
 * Base for the app's activities. onCreate calls init(0), which sets no layout because 0 fails the
 * positive check, and then calls the render hook. onResume and onPause report to AppManager and
 * record, in a static field shared by every activity, the class of the last resumed screen.
 * onDestroy raises BaseApplication.isKillState only when that screen is the one destroyed.
 * dispatchTouchEvent withholds touches when fleet info asks to block overlays, showing a reusable
 * error snackbar.
 */
package com.obvalin.structure;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Restring;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Utils;

public abstract class BaseActivity extends AppCompatActivity {
    private final String TAG = BaseActivity.class.getName();
    /**
     * Static, so it holds the last resumed activity across all instances, not this one.
     */
    private static String currentClass;

    private Snackbar snackbar;

    /**
     * Empty hook; subclasses build their screen here, after init has run.
     */
    protected void render(Bundle savedInstanceState) {
    }

    /**
     * Zero or negative ids skip setContentView, leaving the layout to the subclass.
     */
    protected void init(int layoutResID) {
        if (layoutResID > 0)
            setContentView(layoutResID);

    }

    public AppManager getAppManager() {
        return AppManager.getInstance();
    }

    void onFragmentInitialized() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(0);
        render(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.isKillState = false;
        // Remembered so onDestroy can tell whether the activity being destroyed is the one last on
        // screen.
        currentClass = getComponentName().getClassName();
        getAppManager().resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getAppManager().pause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Example: A resumes, then B resumes, so currentClass is B. Destroying A changes nothing,
        // while destroying B sets isKillState to true.
        if (currentClass != null && currentClass.equals(getComponentName().getClassName())) {
            BaseApplication.isKillState = true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // One-time bypass: the flag is cleared, so only this touch skips the overlay check.
        if (AppManager.getInstance().isFirebasePush()) {
            AppManager.getInstance().setFirebasePush(false);
            return super.dispatchTouchEvent(event);
        }
        // Blocks only when fleet info is present, its overlay block is on, and the first pointer
        // reports an unknown tool type.
        if (getAppManager().getFleetInfo() != null && getAppManager().getFleetInfo().isBlockOverlay() && (event.getToolType(0) == MotionEvent.TOOL_TYPE_UNKNOWN)) {
            Log.e(TAG, "Overlay Touch");
            // Built once per activity and reused on later blocked touches.
            if (snackbar == null) {
                // replaceAll treats the agent_en text as a regular expression and puts the fleet's
                // own term in its place. The 2000 ms duration overrides LENGTH_LONG.
                snackbar = Snackbar.make(getWindow().getDecorView(), Restring.getString(this, R.string.please_disable_external_overlay_apps).replaceAll(getString(R.string.agent_en), getAppManager().getFleetInfo().getCallFleetAs(this)), Snackbar.LENGTH_LONG).setDuration(2000);
                View snackbarView = snackbar.getView();
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                textView.setMaxLines(3);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                // setTextAlignment exists only from API 17, so older devices rely on gravity
                // alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }
                textView.setTextAppearance(this, R.style.CustomTextAppearance_Light);
                textView.setTextColor(ContextCompat.getColor((this), R.color.white));
                snackbarView.setBackgroundColor(ContextCompat.getColor((this), R.color.snackbar_bg_color_error));
            }
            // Avoids restarting the snackbar while it is already visible during repeated blocked
            // touches.
            if (!snackbar.isShown()) {
                snackbar.show();
            }
            // Returning false keeps the event from reaching the activity's views.
            return false;
        } else
            return super.dispatchTouchEvent(event);
    }

    public boolean checkInternet() {
        // Returns true when online; otherwise it shows a snackbar and returns false.
        if (NetworkUtils.isDeviceOnline(BaseActivity.this))
            return true;
        else
            Utils.snackBar(BaseActivity.this, R.string.not_connected_to_internet_text);
        return false;
    }
}
