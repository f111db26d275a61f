/*
 * Wraps a ConfirmationDialog built by the nested Builder, which forwards every setter to a
 * ConfirmationDialog.Builder. The int overloads resolve the string resource through Restring with
 * the activity first, then take the String path. The Builder constructor presets the activity as
 * listener, so a later listener(...) call replaces that default. show() only forwards to the
 * wrapped dialog.
 */
package com.obvalin.dialog;

import android.app.Activity;

import androidx.annotation.StringRes;

import com.obvalin.appdata.Restring;

/**
 * The two-button dialog. It is a {@link ConfirmationDialog} (same layout, defaults and callbacks)
 * with string-resource overloads on its builder and a Listener type of its own.
 */
public class OptionsDialog {
    private final ConfirmationDialog dialog;

    private OptionsDialog(ConfirmationDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public interface Listener extends ConfirmationDialog.Listener {
    }

    public static class Builder {
        private final Activity activity;
        private final ConfirmationDialog.Builder builder;

        public Builder(Activity activity) {
            this.activity = activity;
            builder = new ConfirmationDialog.Builder(activity);
            // The activity becomes the default listener only when it implements
            // OptionsDialog.Listener; otherwise null is passed. A later listener(...) call
            // overrides either case.
            builder.listener(activity instanceof Listener ? (Listener) activity : null);
        }

        public Builder purpose(int purposeCode) {
            builder.purpose(purposeCode);
            return this;
        }

        public Builder listener(Listener listener) {
            builder.listener(listener);
            return this;
        }

        public Builder title(String title) {
            builder.title(title);
            return this;
        }

        public Builder message(String message) {
            builder.message(message);
            return this;
        }

        /**
         * The id is resolved with the activity and then handed to the String overload, so both
         * overloads reach the same ConfirmationDialog setter.
         */
        public Builder message(@StringRes int message) {
            return message(getString(message));
        }

        public Builder positiveButton(String positiveButton) {
            builder.positiveButton(positiveButton);
            return this;
        }

        public Builder positiveButton(@StringRes int positiveButton) {
            return positiveButton(getString(positiveButton));
        }

        public Builder negativeButton(String negativeButton) {
            builder.negativeButton(negativeButton);
            return this;
        }

        public Builder negativeButton(@StringRes int negativeButton) {
            return negativeButton(getString(negativeButton));
        }

        private String getString(@StringRes int resId) {
            return Restring.getString(activity, resId);
        }

        /**
         * Wraps whatever the inner builder's build() returns. The wrapper holds no other state, so
         * every option must be set on the builder before this call.
         */
        public OptionsDialog build() {
            return new OptionsDialog(builder.build());
        }
    }
}
