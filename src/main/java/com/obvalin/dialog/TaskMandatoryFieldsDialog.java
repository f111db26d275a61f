/*
 * Builds a blocking notice listing what still has to be filled in. The Builder writes the message,
 * items, bullets and listener straight into a private instance, and build() then runs init().
 * init() inflates the layout into a non-cancelable translucent Dialog and appends one TextView row
 * for each item and sub-item, in insertion order. The action button is the only way to close it:
 * it dismisses the dialog and then calls the listener. show() does nothing when init failed before
 * the Dialog was created or when the activity is finishing.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * Tells the user what must still be filled in: a message, then a bulleted list of items, each
 * optionally with sub-items and a click action.
 */
public class TaskMandatoryFieldsDialog {
    private static final String TAG = TaskMandatoryFieldsDialog.class.getSimpleName();
    private Activity activity;
    private String message;
    /**
     * Defaults: items get the bullet character and sub-items get a hyphen. Either can be
     * overridden through the builder.
     */
    private char itemBullet = '\u2022';
    private char subItemBullet = '-';
    /**
     * Rows are added to the layout in this list's insertion order.
     */
    private final ArrayList<Item> items = new ArrayList<>();
    private Listener listener;
    private Dialog alertDialog;

    /**
     * subItems may be null, which adds no sub-rows. The click listener is attached to the title
     * row only.
     */
    private static class Item {
        private final String title;
        private final String[] subItems;
        private final View.OnClickListener onClickListener;

        private Item(String title, String[] subItems, View.OnClickListener onClickListener) {
            this.title = title;
            this.subItems = subItems;
            this.onClickListener = onClickListener;
        }
    }

    private TaskMandatoryFieldsDialog init() {
        try {
            // Uses a translucent theme without a title bar. The dimmed backdrop comes from setting
            // dimAmount below together with FLAG_DIM_BEHIND.
            alertDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            alertDialog.setContentView(R.layout.dialog_task_mandatory_fields);
            Window window = alertDialog.getWindow();
            window.getAttributes().dimAmount = 0.6f;
            window.getAttributes().windowAnimations = R.style.CustomDialogStyle;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Neither the back key nor an outside tap closes the dialog, so the listener can only
            // be reached through the action button.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            TextView tvMessage = alertDialog.findViewById(R.id.tvMessage);
            LinearLayout llItems = alertDialog.findViewById(R.id.llItems);
            Button btnAction = alertDialog.findViewById(R.id.btnAction);
            tvMessage.setText(message);
            // Hides the message view when Utils.hasData rejects the message, so an absent message
            // leaves no blank gap above the list.
            tvMessage.setVisibility(Utils.hasData(message) ? View.VISIBLE : View.GONE);
            for (Item item : items) {
                // Top-level rows have no left indent. For example, the title "Photo" with the
                // default bullet becomes "• Photo".
                TextView tvItem = newRow(itemBullet + " " + item.title, 0);
                llItems.addView(tvItem);
                if (item.subItems != null) {
                    for (String subItem : item.subItems) {
                        // Sub-item rows are indented 16dp and use the sub-item bullet, e.g. "-
                        // Front side".
                        llItems.addView(newRow(subItemBullet + " " + subItem, 16));
                    }
                }
                // Only the title row is clickable; sub-item rows never get a listener.
                if (item.onClickListener != null) {
                    tvItem.setOnClickListener(item.onClickListener);
                }
            }
            btnAction.setText(Restring.getString(activity, R.string.ok_text));
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        // The listener always receives a null Bundle here, so implementations must
                        // accept null.
                        listener.performPostAlertAction(null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "init: " + e.getMessage());
        }
        return this;
    }

    /**
     * Builds one list row: 15sp text in black at alpha 0xDE, with 4dp top and bottom padding and
     * indentDp converted to pixels as left padding.
     */
    private TextView newRow(String text, int indentDp) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setTextColor(0xDE000000);
        int padding = Utils.dpToPx(activity, 4);
        textView.setPadding(Utils.dpToPx(activity, indentDp), padding, 0, padding);
        return textView;
    }

    public void show() {
        // Guards against showing on a finishing activity and against a build() whose init failed
        // before the Dialog existed.
        if (activity != null && alertDialog != null && !activity.isFinishing()) {
            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface Listener {
        void performPostAlertAction(Bundle backpack);
    }

    public static class Builder {
        private final TaskMandatoryFieldsDialog dialog = new TaskMandatoryFieldsDialog();

        public Builder(Activity activity) {
            dialog.activity = activity;
            // The activity is the default listener when it implements Listener; listener(...)
            // replaces it.
            if (activity instanceof Listener) {
                dialog.listener = (Listener) activity;
            }
        }

        public Builder message(String message) {
            dialog.message = message;
            return this;
        }

        public Builder add(String title) {
            return add(title, null, null);
        }

        public Builder add(String title, String[] subItems) {
            return add(title, subItems, null);
        }

        public Builder add(String title, String[] subItems, View.OnClickListener onClickListener) {
            dialog.items.add(new Item(title, subItems, onClickListener));
            return this;
        }

        public Builder itemBullet(char bullet) {
            dialog.itemBullet = bullet;
            return this;
        }

        public Builder subItemBullet(char bullet) {
            dialog.subItemBullet = bullet;
            return this;
        }

        public Builder listener(Listener listener) {
            dialog.listener = listener;
            return this;
        }

        /**
         * init() reads all options collected so far. Builder calls made after this point do not
         * change the views that were already built.
         */
        public TaskMandatoryFieldsDialog build() {
            return dialog.init();
        }
    }
}
