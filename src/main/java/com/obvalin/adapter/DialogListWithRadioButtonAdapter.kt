/*
 * Shows each CancelReason as a row with its reason text and a radio-button image that reflects the
 * entry's isChecked flag. A tap on a row does not change any flag; it reports the row's position
 * and reason text to the OnItemCheckedListener. The radio images change only after the flags in
 * the list change and the rows are bound again, for example through updateAdapter.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.listener.OnItemCheckedListener
import com.obvalin.model.CancelReason

class DialogListWithRadioButtonAdapter(context: Context, onItemCheckedListener: OnItemCheckedListener, private var mArrayItems: ArrayList<CancelReason>) : RecyclerView.Adapter<DialogListWithRadioButtonAdapter.ViewHolder>() {

    private val mContext: Context = context
    private var itemCheckedlistener: OnItemCheckedListener

    init {
        this.itemCheckedlistener = onItemCheckedListener
    }

    /**
     * Swaps in the new list reference and redraws every row, so changed isChecked flags become
     * visible.
     */
    fun updateAdapter(updatedList: ArrayList<CancelReason>) {
        mArrayItems = updatedList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(mContext)
        val v = inflater.inflate(R.layout.item_dialog_with_list_and_radio_buttons, parent, false)

        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return mArrayItems.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvItemName.text = mArrayItems[position].reason
        // Both branches set the background because rows are recycled. Without the else branch, a
        // reused row could keep the "on" image from an earlier item.
        if (mArrayItems[position].isChecked) {
            viewHolder.ivButtonOff.setBackgroundResource(R.drawable.ic_radio_button_on)
        } else {
            viewHolder.ivButtonOff.setBackgroundResource(R.drawable.ic_radio_button_off)
        }
        with(viewHolder.itemView) {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The position is captured when the row is bound, but the list is read when
                    // the click happens. After updateAdapter, the reason comes from whichever list
                    // is current.
                    itemCheckedlistener.onItemChecked(position, mArrayItems[position].reason)
                }
            })
        }
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvItemName: TextView
        var ivButtonOff: AppCompatImageView

        init {
            tvItemName = itemView.findViewById(R.id.dialog_list_button_tv_name)
            ivButtonOff = itemView.findViewById(R.id.ivButtonOff)
        }
    }


}
