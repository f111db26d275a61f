/*
 * Lists Stripe Transfer records and supports paging through a spinner row at the end. The spinner
 * is an extra Transfer whose itemType is PROGRESS, and getItemViewType picks the row layout from
 * each item's itemType. showLoading runs only while isMoreLoading is true; it clears the flag,
 * appends the spinner item and calls onLoadMore. removeLoading drops a trailing spinner item,
 * updateHistory swaps in the list, and setMore re-arms showLoading.
 */
package com.obvalin.adapter

import android.app.Activity
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.kycdetails.Transfer
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils

class StripeHistoryAdapter(onLoadMoreListener: OnLoadMoreListener,
                           activity: Activity, transferList: ArrayList<Transfer>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    private var transferList: ArrayList<Transfer> = transferList
    private var onLoadMoreListener: OnLoadMoreListener
    private var activity: Activity
    /**
     * Gate for showLoading. It starts true, showLoading sets it false, and only setMore sets it
     * true again, so each load needs one setMore before the next.
     */
    private var isMoreLoading: Boolean = true


    private var DATA = 0

    private val PROGRESS = 1

    init {
        this.onLoadMoreListener = onLoadMoreListener
        this.activity = activity

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {


        // Only itemType 0 inflates a transfer row. Any other value, such as PROGRESS (1), gets the
        // spinner layout.
        return if (viewType == DATA) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_stripe, parent, false)

            StripeViewHolder(view)

        } else {

            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_progress_stripe, parent, false)
            ProgressViewHolder(view)
        }
    }

    fun updateHistory(transferList: ArrayList<Transfer>) {
        this.transferList = transferList
        notifyDataSetChanged()
    }

    fun showLoading() {
        if (isMoreLoading) {
            isMoreLoading = false
            // The no-argument Handler posts to the calling thread's looper. The insert, notify and
            // onLoadMore therefore run after the current call returns, not inside it.
            Handler().post {
                transferList.add(Transfer())
                // Marking the appended blank Transfer as PROGRESS is what makes getItemViewType
                // return the spinner type for it.
                transferList[transferList.size - 1].itemType = PROGRESS
                notifyItemInserted(transferList.size - 1)
                onLoadMoreListener.onLoadMore()
            }
        }
    }

    fun removeLoading() {
        // Removes only a trailing spinner item; an empty list or a list with no spinner at the end
        // is left unchanged. After removeAt, size equals the removed index: with 6 items, index 5
        // is removed and position 5 is notified.
        if (transferList.size > 0 && transferList[transferList.size - 1].itemType == PROGRESS) {
            transferList.removeAt(transferList.size - 1)
            notifyItemRemoved(transferList.size)
        }
    }


    override fun getItemViewType(position: Int): Int {
        return transferList[position].itemType

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Spinner rows match no branch here and are left unbound.
        if (holder is StripeViewHolder) {

            val transfer = transferList[position]

            holder.tvJobId.text = "#${transfer.jobId.toString()}"
            holder.tvAmount.text = "${Restring.getString(activity, R.string.amount)} : ${Utils.convertToTwoDecimal(transfer.amount.toString())} ${transfer.currency}"
            // The creation time is shifted by the time-zone offset in minutes, then formatted with
            // the date-time format and locale from Dependencies.
            holder.tvTimeAndType.text = DateUtils.getInstance().getFormattedDate(DateUtils.getInstance().convertTimeIntoTimezone(transfer.creationDatetime, Dependencies.getTimeZoneInMinutes().toLong(), activity), Dependencies.getDateAndTimeFormat(activity), Dependencies.getLocale(activity))

            // isTransfered drives both the status label with its colour and, below, whether the
            // failure reason row shows. Every branch sets visibility so that recycled rows stay
            // correct.
            if (transfer.isTransfered) {
                holder.tvJobStatus.text = Restring.getString(activity, R.string.successful_text)
                holder.tvJobStatus.setBackgroundResource(R.color.snackbar_bg_color_success)
            } else {
                holder.tvJobStatus.text = Restring.getString(activity, R.string.failed_text)
                holder.tvJobStatus.setBackgroundResource(R.color.snackbar_bg_color_error)
            }


            if (transfer.isTransfered) {
                holder.tvReason.visibility = View.GONE
            } else {
                holder.tvReason.visibility = View.VISIBLE
                holder.tvReason.text = "${Restring.getString(activity, R.string.reason)}: ${transfer.stripeResponse}"
            }

        }
    }

    /**
     * The whole string gets a single foreground colour span. colorId is passed to
     * ForegroundColorSpan as the colour value itself.
     */
    fun getColoredString(mString: String, colorId: Int): Spannable {
        val spannable = SpannableString(mString)
        spannable.setSpan(ForegroundColorSpan(colorId), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    override fun getItemCount(): Int {
        return transferList.size
    }


    class StripeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvJobId: TextView
        val tvTimeAndType: TextView
        val tvAmount: TextView
        val tvJobStatus: TextView
        val tvReason: TextView

        init {
            tvJobId = itemView.findViewById(R.id.tvJobId)
            tvTimeAndType = itemView.findViewById(R.id.tvTimeAndType)
            tvAmount = itemView.findViewById(R.id.tvAmount)
            tvJobStatus = itemView.findViewById(R.id.tvJobStatus)
            tvReason = itemView.findViewById(R.id.tvReason)
        }
    }


    class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnLoadMoreListener {

        fun onLoadMore()
    }

    /**
     * Call this once a load has finished so the next showLoading can add a spinner and request
     * more.
     */
    fun setMore(){
        isMoreLoading = true
    }
}
