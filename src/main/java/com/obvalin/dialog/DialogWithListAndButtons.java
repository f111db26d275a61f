/*
 * Shows a list of task statuses in a dialog and reports the user's choice through an
 * OnListItemClickListener. A caller gets an instance from with(context) and calls show. show
 * builds the dialog, preselects the entry whose value equals the given status, and hands the list
 * and that position to a DialogListWithButtonAdapter. The adapter reports row taps back to this
 * class's onListItemSelected. Without buttons, a tap closes the dialog and is forwarded at once;
 * with buttons, a tap only moves the highlight, and OK forwards the held position and status.
 */
package com.obvalin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.adapter.DialogListWithButtonAdapter;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.listener.OnListItemClickListener;

import java.util.ArrayList;

public class DialogWithListAndButtons implements OnListItemClickListener {

    private OnListItemClickListener mListItemClickListener;
    private Dialog mDialog;
    private Context mContext;
    private DialogListWithButtonAdapter mDialogListAdapter;
    /**
     * mSelectedPos of -1 means no row is selected, and the OK button ignores taps in that state.
     * selectedStatus is the status value sent with the OK callback.
     */
    private int mSelectedPos = -1, selectedStatus;
    /**
     * Passive label of the selected status, read through getPassive and refreshed whenever the
     * selection changes.
     */
    private String mSelectedText = "";
    private boolean mIsButtonsRequired = false;
    private static final float DIM_AMOUNT = 0.6f;
    private ArrayList<Constants.TaskStatus> taskStatusArrayList;
    private RecyclerView rvListItems;

    /**
     * Private so that instances are created only through with().
     */
    private DialogWithListAndButtons(Context context) {
        mContext = context;
    }

    public static DialogWithListAndButtons with(Context context) {
        return new DialogWithListAndButtons(context);
    }

    /**
     * A null or empty heading hides the header view. selectedStatus is compared with each
     * TaskStatus.value to choose the preselected row.
     */
    public void show(String mHeading, ArrayList<Constants.TaskStatus> taskStatusArrayList,
                     boolean mIsButtonsRequired,
                     OnListItemClickListener mListItemClickListener,
                     int selectedStatus) {
        // Any exception during setup, such as a missing view, is printed, and the dialog is not
        // shown if it occurs before the final show().
        try {
            this.mListItemClickListener = mListItemClickListener;
            this.mIsButtonsRequired = mIsButtonsRequired;
            this.taskStatusArrayList = taskStatusArrayList;
            this.selectedStatus = selectedStatus;

            mDialog = new Dialog(mContext);
            // A transparent window background leaves only the layout's own background visible, and
            // the window behind it is dimmed by DIM_AMOUNT.
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mDialog.setContentView(R.layout.dialog_with_list_and_buttons);

            // to dim surrounding area.
            mDialog.getWindow().getAttributes().dimAmount = DIM_AMOUNT;
            mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(true);

            TextView tvDialogHeading = (TextView) mDialog.findViewById(R.id.dialog_buttons_tv_header);
            LinearLayout llDialogButtons = (LinearLayout) mDialog.findViewById(R.id.dialog_buttons_ll_buttons);
            Button btnDialogCancel = (Button) mDialog.findViewById(R.id.dialog_buttons_btn_cancel);
            Button btnDialogOk = (Button) mDialog.findViewById(R.id.dialog_buttons_btn_ok);
            btnDialogOk.setText(Restring.getString(mContext, R.string.submit));

            RecyclerView rvDialogListView = (RecyclerView) mDialog.findViewById(R.id.dialog_buttons_rv_list);
            rvDialogListView.setItemAnimator(new DefaultItemAnimator());
            rvDialogListView.setLayoutManager(new LinearLayoutManager(mContext));


            if (mHeading != null && !mHeading.isEmpty()) {
                tvDialogHeading.setText(mHeading);
            } else {
                tvDialogHeading.setVisibility(View.GONE);
            }

            if (mIsButtonsRequired) {
                llDialogButtons.setVisibility(View.VISIBLE);
            } else {
                llDialogButtons.setVisibility(View.GONE);
            }

            // Example: with values [1, 3, 5] and selectedStatus 3, mSelectedPos becomes 1. If no
            // value matches, mSelectedPos keeps its current value, which is -1 on a fresh
            // instance.
            for (Constants.TaskStatus taskStatus : taskStatusArrayList) {
                if (taskStatus.value == selectedStatus) {
                    mSelectedPos = taskStatusArrayList.indexOf(taskStatus);
                    break;
                }
            }

            if (mSelectedPos != -1) {
                mSelectedText = taskStatusArrayList.get(mSelectedPos).getPassive(mContext);
            }

            btnDialogCancel.setOnClickListener(arg0 -> {
                mDialog.dismiss();
            });

            // Forwards the position and status last recorded by onListItemSelected, or the
            // preselected ones if no row was tapped. The dialog is closed before the callback
            // runs.
            btnDialogOk.setOnClickListener(arg0 -> {
                if (mSelectedPos != -1) {
                    mDialog.dismiss();
                    mListItemClickListener.onListItemSelected(mSelectedPos, this.selectedStatus);
                }
            });

            // The adapter receives this object as its listener, so every row tap passes through
            // onListItemSelected before it reaches the caller's listener.
            mDialogListAdapter = new DialogListWithButtonAdapter(mContext, this, taskStatusArrayList, mSelectedPos);
            mDialogListAdapter.setSelectedPosition(mSelectedPos);
            mDialogListAdapter.notifyDataSetChanged();
            rvDialogListView.setAdapter(mDialogListAdapter);
            mDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the adapter on a row tap. Without buttons, it closes the dialog and forwards the
     * tap straight to the caller. With buttons, it only stores the choice until OK is pressed.
     */
    @Override
    public void onListItemSelected(int position, int status) {
        if (!mIsButtonsRequired) {
            mDialog.dismiss();
            mListItemClickListener.onListItemSelected(position, status);
        } else {
            mSelectedPos = position;

            // Looks up the tapped status to refresh the label and the stored status. If no entry
            // has that value, the position still moves but the label and status keep their earlier
            // values.
            for (Constants.TaskStatus taskStatus : taskStatusArrayList) {
                if (taskStatus.value == status) {
                    mSelectedText = taskStatus.getPassive(mContext);
                    this.selectedStatus = status;
                    break;
                }
            }

            // Redraws the list so the highlight moves to the tapped row.
            mDialogListAdapter.setSelectedPosition(position);
            mDialogListAdapter.notifyDataSetChanged();
        }
    }
}
