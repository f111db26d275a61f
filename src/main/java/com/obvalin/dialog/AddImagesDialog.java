/*
 * Shows a full-screen translucent dialog that pages through a list of image strings, with optional
 * captions, starting at a chosen index. The nested Builder collects the activity, title, start
 * position, images and captions. Its build() fills a default title and then calls init(), which
 * creates the dialog and wires the pager. The header text is rewritten by inflateIndicators as a
 * "position of total" counter, once during init and again on every page change, so the counter
 * replaces the title. Call build() before show(), because show() does nothing until init has
 * created the dialog.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obvalin.R;
import com.obvalin.adapter.ViewAddedImagesAdapter;
import com.obvalin.appdata.Restring;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class AddImagesDialog {
    private static final String TAG = AddImagesDialog.class.getSimpleName();
    private Activity activity;
    private int purpose;
    private Listener listener;
    private Dialog mDialog;
    private RelativeLayout rlActionBar;
    private TextView tvTitle;
    private String title;
    /**
     * Starts empty so the counter's size() works when images() is never called; images() replaces
     * this list outright.
     */
    private ArrayList<String> imagesList = new ArrayList<>();
    /**
     * Stays null unless caption() is called, and is handed to the adapter as it is.
     */
    private ArrayList<String> captionList;
    /**
     * Zero-based index of the page on screen: set by position(), then kept in step by the page
     * listener.
     */
    private int currentItem;
    private Bundle backpack;

    /**
     * The content view must be set first, since findViewById on the dialog only finds views after
     * the layout is in place. Any exception is logged and swallowed, and this is returned anyway;
     * show() then does nothing if mDialog was never assigned.
     */
    private AddImagesDialog init() {
        try {
            mDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            mDialog.setContentView(R.layout.dialog_view_images);
            Window window = mDialog.getWindow();
            // Together with FLAG_DIM_BEHIND, this darkens the activity behind the dialog to 60%.
            window.getAttributes().dimAmount = 0.6f;
            window.getAttributes().windowAnimations = R.style.CustomDialogStyle;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            mDialog.setCancelable(true);
            tvTitle = mDialog.findViewById(R.id.tvTitle);
            tvTitle.setText(title);
            rlActionBar = mDialog.findViewById(R.id.rlActionBar);
            mDialog.findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            // For example, currentItem 2 with five images gives "3", the of_text string, then "5".
            // This overwrites the title set just above.
            inflateIndicators(currentItem);
            ViewPager viewPager = mDialog.findViewById(R.id.vpImages);
            ViewAddedImagesAdapter adapter = new ViewAddedImagesAdapter(activity, imagesList, captionList);
            viewPager.setAdapter(adapter);
            // Set after setAdapter so that the index refers to the adapter's pages.
            viewPager.setCurrentItem(currentItem);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Keeps the counter and currentItem in step with swipes; position is
                    // zero-based, like currentItem.
                    inflateIndicators(position);
                    currentItem = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } catch (Exception e) {
            Log.e(TAG, "init(): " + e);
        }

        return this;
    }

    /**
     * Writes into tvTitle, so it only works after init has looked that view up. The one-based page
     * number comes from position + 1.
     */
    private void inflateIndicators(int position) {
        if (activity != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(position + 1).append(" ").append(Restring.getString(activity, R.string.of_text))
                    .append(" ").append(imagesList.size());
            tvTitle.setText(builder.toString());
        }
    }

    public void show() {
        if (activity != null && mDialog != null) {
            try {
                mDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only while the dialog is showing. It clears mDialog afterwards, so a later show() on
     * this instance is a no-op and a new Builder is needed.
     */
    private void dismiss() {
        if (activity != null && mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
                mDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passing true always hides the action bar. Passing false toggles it between visible and gone.
     * rlActionBar is only set by init, so call this after build().
     */
    public void setHeaderVisibility(boolean isHidden) {
        if(!isHidden) {
            rlActionBar.setVisibility(rlActionBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }else{
            rlActionBar.setVisibility(isHidden ? View.GONE : View.VISIBLE);
        }
    }

    private interface Listener {
        void onBackPressed(int purpose, Bundle backpack);
    }


    public static class Builder {
        private AddImagesDialog viewImagesDialog;

        /**
         * Creates the dialog object at once; the chained setters then write straight into its
         * fields.
         */
        public Builder(Activity activity) {
            viewImagesDialog = new AddImagesDialog();
            viewImagesDialog.activity = activity;
            if (activity instanceof Listener) {
                viewImagesDialog.listener = (Listener) activity;
            }
        }

        /**
         * getActivity() is null when the fragment is not attached; show() and the counter then
         * skip their work because they check activity.
         */
        public Builder(Fragment fragment) {
            viewImagesDialog = new AddImagesDialog();
            viewImagesDialog.activity = fragment.getActivity();
            if (fragment instanceof Listener) {
                viewImagesDialog.listener = (Listener) fragment;
            }
        }

        public Builder title(String title) {
            viewImagesDialog.title = title;
            return this;
        }

        public Builder purpose(int purpose) {
            viewImagesDialog.purpose = purpose;
            return this;
        }

        public Builder position(int position) {
            viewImagesDialog.currentItem = position;
            return this;
        }

        public Builder listener(Listener listener) {
            viewImagesDialog.listener = listener;
            return this;
        }

        public Builder backpack(Bundle backpack) {
            viewImagesDialog.backpack = backpack;
            return this;
        }

        /**
         * Uses Utils.assign with the view-images string as the title fallback, then runs init().
         * Call it after every setter, since init reads the fields only at that point.
         */
        public AddImagesDialog build() {
            viewImagesDialog.title = Utils.assign(viewImagesDialog.title, Restring.getString(viewImagesDialog.activity, 
                    R.string.view_images_text));
            return viewImagesDialog.init();
        }

        /**
         * Stores the caller's list itself, which is what the adapter and the counter later read.
         */
        public Builder images(ArrayList<String> imagesList) {
            viewImagesDialog.imagesList = imagesList;
            return this;
        }

        public Builder caption(ArrayList<String> caption) {
            viewImagesDialog.captionList = caption;
            return this;
        }
    }

}
