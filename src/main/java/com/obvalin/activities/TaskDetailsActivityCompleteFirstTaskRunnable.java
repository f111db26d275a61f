/*
 * Shows an indefinite error snackbar on the task details screen asking the user to finish the
 * first task, unless such a snackbar is already showing. The message replaces the lowercase word
 * for task with the app's own name for tasks, lowercased in the user's locale. The snackbar is
 * kept on the activity, so a later run can see that it is still shown.
 */
package com.obvalin.activities;

import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.obvalin.R;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;

import java.util.Locale;

class TaskDetailsActivityCompleteFirstTaskRunnable implements Runnable {

    final TaskDetailsActivity taskDetailsActivity;

    TaskDetailsActivityCompleteFirstTaskRunnable(TaskDetailsActivity taskDetailsActivity) {

        this.taskDetailsActivity = taskDetailsActivity;
    }

    @Override
    public void run() {

        // Stops a second snackbar from stacking on top of one still on screen when this runs
        // again.
        if (taskDetailsActivity.disableSnackbar != null && taskDetailsActivity.disableSnackbar.isShown()) {

            return;
        }

        // replaceAll reads the lowercase word as a regular expression; if task_en were "Task" and
        // tasks were called "Job", each "task" in the message would become "job".
        final String message = Restring.getString(taskDetailsActivity, R.string.please_complete_first_task).replaceAll(taskDetailsActivity.getString(R.string.task_en).toLowerCase(Locale.ENGLISH), taskDetailsActivity.getAppManager().callTaskas(taskDetailsActivity).toLowerCase(Dependencies.getLocale(taskDetailsActivity)));

        taskDetailsActivity.disableSnackbar = Snackbar.make(taskDetailsActivity.rlShimmerSlider, message, Snackbar.LENGTH_INDEFINITE);

        // Get the Snackbar's layout view
        final View snackbarView = taskDetailsActivity.disableSnackbar.getView();

        // Message text view
        final TextView textView = snackbarView.findViewById(R.id.snackbar_text);

        // Up to three centered lines so a long message is not cut to one line.
        textView.setMaxLines(3);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        // setTextAlignment exists only from API 17, so older devices rely on the gravity alone.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        // The style is applied before the color, because setting a text appearance also sets the
        // text color and would otherwise replace the white.
        textView.setTextAppearance(taskDetailsActivity, R.style.CustomTextAppearance_Light);

        // Changing text color
        textView.setTextColor(ContextCompat.getColor(taskDetailsActivity, R.color.white));

        // Changing background color
        snackbarView.setBackgroundColor(ContextCompat.getColor(taskDetailsActivity, R.color.snackbar_bg_color_error));

        taskDetailsActivity.disableSnackbar.show();
    }
}
