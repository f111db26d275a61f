/*
 * Keeps one shared progress dialog in static fields so any screen can show or close it without
 * holding a reference. show puts up a dimmed dialog with a spinning wheel and loading text.
 * silentShow puts up an undimmed dialog with the wheel hidden and no text. If a dialog is already
 * showing, both calls only adjust the wheel visibility and text instead of creating another.
 * dismiss closes it and clears the reference so the next call builds a fresh one.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.plugin.ProgressWheel;
import com.obvalin.utility.Log;

public class ProgressDialog {
	private static final String TAG = ProgressDialog.class.getSimpleName();
	/**
	 * Static state shared by all callers; only one dialog exists at a time.
	 */
	private static Dialog progressDialog;
	private static TextView tvProgress;
	private static Activity activity;

	public static void show(Activity mActivity) {
		show(mActivity, Restring.getString(mActivity, R.string.loading_text));
	}

	private static void show(Activity mActivity, String message) {
		activity = mActivity;
		try {
			// Reuses the dialog already on screen, for example when switching from silentShow to
			// show.
			if(progressDialog != null && progressDialog.isShowing()){
				if(((ProgressWheel) progressDialog.findViewById(R.id.progress_wheel)).getVisibility() == View.GONE)
					((ProgressWheel) progressDialog.findViewById(R.id.progress_wheel)).setVisibility(View.VISIBLE);
				tvProgress.setText(message);
				return;
			}

			progressDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			progressDialog.setContentView(R.layout.dialog_progress);
			tvProgress = progressDialog.findViewById(R.id.tvProgress);
			tvProgress.setText(message);
			((ProgressWheel) progressDialog.findViewById(R.id.progress_wheel)).spin();
			Window window = progressDialog.getWindow();
			window.getAttributes().dimAmount = 0.6f;
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: " + e.getMessage());
		}
	}

	public static void silentShow(Activity mActivity) {
		activity = mActivity;
		try {
			if(progressDialog != null && progressDialog.isShowing()){
				if(((ProgressWheel) progressDialog.findViewById(R.id.progress_wheel)).getVisibility() == View.VISIBLE)
					((ProgressWheel) progressDialog.findViewById(R.id.progress_wheel)).setVisibility(View.GONE);
				tvProgress.setText("");
				return;
			}

			progressDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			progressDialog.setContentView(R.layout.dialog_progress);
			tvProgress = progressDialog.findViewById(R.id.tvProgress);
			tvProgress.setText("");
			((ProgressWheel) progressDialog.findViewById(R.id.progress_wheel)).spin();
			((ProgressWheel) progressDialog.findViewById(R.id.progress_wheel)).setVisibility(View.GONE);
			Window window = progressDialog.getWindow();
			// A zero dim amount keeps the screen undarkened while the dialog still covers it.
			window.getAttributes().dimAmount = 0.0f;
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: " + e.getMessage());
		}
	}

	public static void dismiss(){
		// Only a dialog that is showing is dismissed and nulled; a hidden one keeps its reference.
		if(activity != null && progressDialog != null && progressDialog.isShowing()){
			try{
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

}
