/*
 * Shows a dimmed dialog that can only be closed with its buttons, listing cancel reasons as radio
 * choices plus an appended free-text entry, and reports the final choice to a caller's listener.
 * show() builds the dialog and registers this object with the adapter, the buttons and the text
 * field. The adapter reports picks through onItemChecked, which enables submit, shows the text
 * field only for the last entry, and updates the checked flags. onClick checks the input and
 * passes position and text on to the caller's listener, or calls its onCancel. show must run
 * before any callback, because they rely on mDialog and the lateinit fields it sets.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.adapter.DialogListWithRadioButtonAdapter
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnItemCheckedListener
import com.obvalin.model.CancelReason
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller
import com.obvalin.utility.Utils

/**
 * The context must be an Activity, because onItemChecked casts it to hide the keyboard.
 */
class DialogWithListAndRadioButton constructor(private var mContext: Context) : OnItemCheckedListener,
    View.OnClickListener, TextWatcher {

    private var mDialog: Dialog? = null
    private lateinit var listItems: ArrayList<CancelReason>
    /**
     * Stays -1 until the adapter reports a pick; until then the submit button is not clickable.
     */
    private var mSelectedPos: Int = -1
    private var mSelectedText: String = ""
    private lateinit var onItemCheckedListener: OnItemCheckedListener
    private lateinit var mDialogWithListAndRadioButtonAdapter: DialogListWithRadioButtonAdapter
    private lateinit var etOther: EditText
    private lateinit var scrollView: NestedScrollView
    private val dimAmount = 0.6f

    fun show(
        header: String, listItems: ArrayList<CancelReason>,
        onItemCheckedListener: OnItemCheckedListener
    ) {
        try {
            // All steps sit inside one try, so an exception is only printed and the dialog may
            // never appear.
            this.onItemCheckedListener = onItemCheckedListener
            // The last entry is always "Other", which takes free text
            val cancelReason = CancelReason()
            cancelReason.isChecked = false
            cancelReason.reason = Restring.getString(mContext, R.string.other_new)
            // The caller's list is changed in place, so the added entry stays in it after the
            // dialog closes.
            listItems.add(cancelReason)
            this.listItems = listItems

            mDialog = Dialog(mContext)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            mDialog!!.setContentView(R.layout.dialog_with_list_and_radio_buttons)
            mDialog!!.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            mDialog!!.window!!.attributes.dimAmount = dimAmount
            mDialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Back presses and outside taps do nothing; only submit or discard dismisses the
            // dialog.
            mDialog!!.setCancelable(false)
            mDialog!!.setCanceledOnTouchOutside(false)

            val tvHeader = mDialog!!.findViewById<TextView>(R.id.dialog_radio_buttons_tv_header)
            val btnCancel = mDialog!!.findViewById<Button>(R.id.dialog_radio_buttons_btn_cancel)
            val btnOk = mDialog!!.findViewById<Button>(R.id.dialog_radio_buttons_btn_ok)
            btnOk.text = Restring.getString(mContext, R.string.submit)
            btnCancel.text = Restring.getString(mContext, R.string.discard)
            etOther = mDialog!!.findViewById(R.id.etOther)
            scrollView = mDialog!!.findViewById(R.id.scrollView)

            btnOk.setOnClickListener(this)
            btnCancel.setOnClickListener(this)


            // This comes after setOnClickListener, which would make the button clickable again.
            // Submit stays faded and disabled until the first onItemChecked.
            btnOk.isClickable = false
            btnOk.alpha = 0.6f

            etOther.addTextChangedListener(this)

            // Keep the parent from stealing touches so the text field can scroll itself
            etOther.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, p1: MotionEvent): Boolean {
                    if (v.id == R.id.etOther) {
                        // While a finger is on the field, the enclosing scroll container may not
                        // take the gesture, so the field scrolls its own text. ACTION_UP hands
                        // scrolling back.
                        v.parent.requestDisallowInterceptTouchEvent(true)
                        when (p1.actionMasked and MotionEvent.ACTION_MASK) {
                            MotionEvent.ACTION_UP -> v.parent.requestDisallowInterceptTouchEvent(
                                false
                            )
                        }
                    }
                    // Returning false leaves normal EditText handling (cursor, focus) in place.
                    return false
                }
            })

            val recyclerView =
                mDialog!!.findViewById<RecyclerView>(R.id.dialog_radio_buttons_rv_list)
            recyclerView.itemAnimator = DefaultItemAnimator()
            recyclerView.layoutManager = LinearLayoutManagerWithSmoothScroller(mContext)

            // An empty header hides the header view instead of showing a blank line.
            if (header.isEmpty())
                tvHeader.visibility = View.GONE
            else
                tvHeader.text = header

            mDialogWithListAndRadioButtonAdapter =
                DialogListWithRadioButtonAdapter(mContext, this, listItems)
            mDialogWithListAndRadioButtonAdapter.notifyDataSetChanged()
            recyclerView.adapter = mDialogWithListAndRadioButtonAdapter
            mDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onItemChecked(checkedItemPosition: Int, checkedItemText: String) {
        val btnOk = mDialog!!.findViewById<Button>(R.id.dialog_radio_buttons_btn_ok)
        btnOk.alpha = 1f
        btnOk.isClickable = true
        // The last index is always the appended entry. For example, three reasons passed in give
        // size 4, so index 3 shows the text field.
        if (checkedItemPosition == listItems.size - 1) {
            etOther.visibility = View.VISIBLE
        } else {
            etOther.visibility = View.GONE
            Utils.hideSoftKeyboard(mContext as Activity, etOther)
            // post waits until layout has run after the field is hidden, then scrolls to the
            // bottom.
            scrollView.post {
                scrollView.fullScroll(View.FOCUS_DOWN)
            }
        }
        val checkedItem: CancelReason = listItems[checkedItemPosition]
        // Clearing the other flags only when a new item is checked keeps at most one checked item.
        // A repeat tap on the same item changes nothing.
        if (!checkedItem.isChecked) {
            listItems[checkedItemPosition].isChecked = true
            for (i in 0 until listItems.size) {
                if (i != checkedItemPosition) {
                    listItems[i].isChecked = false
                }
            }
        }
        mSelectedPos = checkedItemPosition
        mSelectedText = checkedItemText
        mDialogWithListAndRadioButtonAdapter.updateAdapter(listItems)
    }

    override fun onCancel() {

    }

    override fun onClick(p0: View?) {
        when (p0!!.id) {
            R.id.dialog_radio_buttons_btn_cancel -> {
                mDialog!!.dismiss()
                onItemCheckedListener.onCancel()
            }
            R.id.dialog_radio_buttons_btn_ok -> {
                // The appended entry needs text: if the field is empty it gets a red border and
                // the dialog stays open. afterTextChanged brings back the normal border once text
                // is typed.
                if (mSelectedPos == listItems.size - 1) {
                    if (Utils.isEmpty(etOther)) {
                        etOther.setBackgroundResource(R.drawable.edit_box_red)
                    } else {
                        mSelectedText = etOther.text.toString()
                        onItemCheckedListener.onItemChecked(mSelectedPos, mSelectedText)
                        mDialog!!.dismiss()
                    }
                } else {
                    // For a listed reason, the text is whatever the adapter last passed to
                    // onItemChecked.
                    onItemCheckedListener.onItemChecked(mSelectedPos, mSelectedText)
                    mDialog!!.dismiss()
                }
            }
        }
    }

    override fun afterTextChanged(p0: Editable?) {
        if (p0 != null && p0.isNotEmpty())
            etOther.setBackgroundResource(R.drawable.edit_box)
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    companion object {
        /**
         * Returns a new instance on every call; nothing is cached.
         */
        fun with(context: Context): DialogWithListAndRadioButton {
            return DialogWithListAndRadioButton(context)
        }
    }
}
