/*
 * Adapter that shows freelancer task offers in a RecyclerView, using one of three card layouts:
 * pickup only, delivery only, or pickup plus delivery. getItemViewType picks the layout from the
 * task's flags, and onCreateViewHolder inflates the matching holder. onBindViewHolder fills the
 * card from the first pickup and/or first delivery: time and type, address, distance, extra-job
 * count, key/value detail rows, and the accept/decline buttons. A tap on accept or decline is
 * passed to the OnJobStatusChangedListener with a true or false flag and the adapter position; the
 * adapter never edits its own list. The shared context field is set only in onCreateViewHolder,
 * and the detail-row and button-text helpers read it, so they depend on a holder having been
 * created first.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.ContentValues.TAG
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnJobStatusChangedListener
import com.obvalin.location.LocationUtils
import com.obvalin.metering.utils.MapUtils
import com.obvalin.model.FreeLancerTaskModel.FreelancerTask
import com.obvalin.model.NewTask
import com.obvalin.utility.Utils

import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * Binds each FreelancerTask in allFreelancerTaskList to a card. The activity is used for strings,
 * time formatting and the last known location. The listener receives every accept or decline
 * decision.
 */
class FreelancerTaskAdapter(
    private val onJobStatusChangedListener: OnJobStatusChangedListener,
    private val activity: Activity,
    private var allFreelancerTaskList:ArrayList<FreelancerTask>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Taken from the parent ViewGroup each time a holder is created, and null until then. It
     * builds the detail TextViews, converts dp values and resolves the description and button
     * labels.
     */
    private var context: Context? = null
    /**
     * Scratch builder for the bold "key: " part of each detail row. It is reassigned before every
     * use, so no row's text carries over to the next.
     */
    private lateinit var spannableString: SpannableStringBuilder
    /**
     * View-type codes 0, 1 and 2. getItemViewType returns them, and both onCreateViewHolder and
     * onBindViewHolder switch on them, so the three values must stay distinct.
     */
    private var singlePickUp = 0
    private val singleDelivery = 1
    private val bothPickupAndDelivery = 2

    /**
     * Inflates the layout for the view type. Any code other than singlePickUp or singleDelivery
     * falls through to the combined pickup-and-delivery layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == singlePickUp) {
            context = parent.context
            val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.layout_pickup_task_item, parent, false)
            SinglePickUp(itemView)
        } else if (viewType == singleDelivery){
            context = parent.context
            val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.layout_delivery_task_item, parent, false)
            SingleDelivery(itemView)
        } else{
            context = parent.context
            val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.layout_freelancer_task_item, parent, false)
            BothPickUpAndDelivery(itemView)
        }
    }

    /**
     * Each branch reads element 0 of pickups and/or deliveries, so a task of that type must have
     * at least one such entry, or indexing throws. The click listeners are set again on every
     * bind, replacing those from the holder's previous row, so the captured task and position
     * always match the row now shown.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when(viewHolder.itemViewType){
            singlePickUp -> {
                val currentJob: NewTask = allFreelancerTaskList[position].pickups[0]
                if (viewHolder is SinglePickUp) {
                    setTaskData(currentJob, viewHolder.tvPickUpTimeAndType, viewHolder.tvPickUpAddress, viewHolder.tvPickUpTaskDistance, viewHolder.tvPickupCount)
                }
                // Called outside the type check because setPickUpKeyValue clears and fills its
                // container based on the holder's actual class.
                setPickUpKeyValue(allFreelancerTaskList[position],viewHolder)
                setButtonText(viewHolder,currentJob)

                viewHolder.itemView.findViewById<LinearLayout>(R.id.llAcceptPickUp).setOnClickListener {
                    //call api for accept
                    apiChangeJobStatus(currentJob,position)
                }
                viewHolder.itemView.findViewById<LinearLayout>(R.id.llDeclinePickUp).setOnClickListener{
                    //call api for decline
                    apiDeclineJob(currentJob,position)
                }
            }

            singleDelivery -> {
                val currentJob = allFreelancerTaskList[position].getDeliveries()[0]

                if(viewHolder is SingleDelivery){
                    setTaskData(currentJob, viewHolder.tvDeliveryTimeAndType, viewHolder.tvDeliveryAddress, viewHolder.tvDeliveryTaskDistance, viewHolder.tvDeliveryCount)
                }
                // The cast holds because view type singleDelivery always gets a SingleDelivery
                // holder from onCreateViewHolder.
                setDeliveryKeyValue(allFreelancerTaskList[position],viewHolder as SingleDelivery)
                setButtonText(viewHolder,currentJob)
                viewHolder.itemView.findViewById<LinearLayout>(R.id.llAcceptDelivery).setOnClickListener {
                    //call api for accept
                    apiChangeJobStatus(currentJob,position)
                }
                viewHolder.itemView.findViewById<LinearLayout>(R.id.llDeclineDelivery).setOnClickListener{
                    //call api for decline
                    apiDeclineJob(currentJob,position)

                }
            }
            // In the combined card, the pickup job alone sets the button labels and is the task
            // sent on accept or decline. The delivery job only feeds the displayed fields and
            // detail rows.
            bothPickupAndDelivery -> {

                //both type of tasks
                val currentPickUpJob = allFreelancerTaskList[position].pickups[0]
                val currentDeliveryJob = allFreelancerTaskList[position].deliveries[0]

                if(viewHolder is BothPickUpAndDelivery) {

                    //init card view
                    setTaskData(currentPickUpJob, viewHolder.tvPickUpTimeAndType, viewHolder.tvPickUpAddress, viewHolder.tvPickUpTaskDistance, viewHolder.tvPickupCount)
                    setTaskData(currentDeliveryJob, viewHolder.tvDeliveryTimeAndType, viewHolder.tvDeliveryAddress, viewHolder.tvDeliveryTaskDistance, viewHolder.tvDeliveryCount)
                }
                setPickUpKeyValue(allFreelancerTaskList[position],viewHolder)
                setDeliveryKeyValue(allFreelancerTaskList[position],viewHolder)
                setButtonText(viewHolder,currentPickUpJob)

                viewHolder.itemView.findViewById<LinearLayout>(R.id.llAcceptPickAndDel).setOnClickListener {
                    //call api for accept
                    apiChangeJobStatus(currentPickUpJob,position)

                }
                viewHolder.itemView.findViewById<LinearLayout>(R.id.llDeclinePickAndDel).setOnClickListener{
                    //call api for decline
                    apiDeclineJob(currentPickUpJob,position)
                }
            }
        }
    }

    /**
     * Stores the given list itself, with no copy, and rebinds every row, since any item may have
     * changed type or content.
     */
    fun updateList(allFreelancerTaskList:ArrayList<FreelancerTask>){
        this.allFreelancerTaskList=allFreelancerTaskList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return allFreelancerTaskList.size
    }

    /**
     * The pickup-only flag is checked first, so a task with both flags set is shown as pickup
     * only. A task with neither flag gets the combined layout.
     */
    override fun getItemViewType(position: Int): Int {
        var returnVal: Int
        if(allFreelancerTaskList[position].isPickUpOnly){
            returnVal = singlePickUp
        }else if(allFreelancerTaskList[position].isDeliveryOnly){
            returnVal = singleDelivery
        }else{
            returnVal = bothPickupAndDelivery
        }
        return returnVal
    }


    /**
     * Holder for the pickup-only layout. It looks up every view once, so binding needs no further
     * lookups for these fields.
     */
    inner class SinglePickUp(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvPickupCount: TextView = itemView.findViewById(R.id.tvCountPickUp)
        var llKeyValuePickup: LinearLayout = itemView.findViewById(R.id.llKeyValuePickup)
        var tvPickUpAddress: TextView = itemView.findViewById(R.id.tvPickUpAddress)
        var tvPickUpTimeAndType: TextView = itemView.findViewById(R.id.tvPickUpTimeAndType)
        var tvPickUpTaskDistance: TextView = itemView.findViewById(R.id.tvPickUpTaskDistance)
        var tvDecline: TextView = itemView.findViewById(R.id.tvDeclineLabel)
        var tvAccept: TextView = itemView.findViewById(R.id.tvAcceptPickup)
        var llDecline: LinearLayout = itemView.findViewById(com.supervisorapp.agent.R.id.llDeclinePickUp)
    }

    /**
     * Holder for the delivery-only layout, with the delivery fields, the button labels and the
     * detail-row container.
     */
    inner class SingleDelivery(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvDeliveryTimeAndType: TextView = itemView.findViewById(R.id.tvDTimeAndType)
        var tvDeliveryTaskDistance: TextView = itemView.findViewById(R.id.tvDTaskDistance)
        var tvDecline: TextView = itemView.findViewById(R.id.tvDeclineLabelDelivery)
        var tvAccept: TextView = itemView.findViewById(R.id.tvAcceptDelivery)
        var tvDeliveryAddress: TextView = itemView.findViewById(R.id.tvDAddress)
        var llDecline: LinearLayout = itemView.findViewById(com.supervisorapp.agent.R.id.llDeclineDelivery)
        var llKeyValueDelivery: LinearLayout = itemView.findViewById(R.id.llKeyValueD)
        var tvDeliveryCount: TextView = itemView.findViewById(R.id.tvDeliveryCountDelivery)
    }

    /**
     * Holder for the combined layout. It has separate pickup and delivery fields plus one shared
     * pair of accept and decline buttons.
     */
    inner class BothPickUpAndDelivery(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvPickupCount: TextView = itemView.findViewById(R.id.tvCountPickUpPickAndDel)
        var llKeyValuePickup: LinearLayout = itemView.findViewById(R.id.llKeyValuePickupPickAndDel)
        var tvPickUpAddress: TextView = itemView.findViewById(R.id.tvPickUpAddressPickAndDel)
        var tvPickUpTimeAndType: TextView = itemView.findViewById(R.id.tvPickUpTimeAndTypePickAndDel)
        var tvPickUpTaskDistance: TextView = itemView.findViewById(R.id.tvPickUpTaskDistancePickAndDel)
        var tvDeliveryTimeAndType: TextView = itemView.findViewById(R.id.tvDTimeAndTypeDeliveryPickAndDel)
        var tvDeliveryTaskDistance: TextView = itemView.findViewById(R.id.tvTaskDistancePickAndDel)
        var tvDecline: TextView = itemView.findViewById(R.id.tvDeclineLabelPickAndDel)
        var tvAccept: TextView = itemView.findViewById(R.id.tvAcceptPickAndDel)
        var tvDeliveryAddress: TextView = itemView.findViewById(R.id.tvDeliveryAddressPickAndDel)
        var llDecline: LinearLayout = itemView.findViewById(com.supervisorapp.agent.R.id.llDeclinePickAndDel)
        var llKeyValueDelivery: LinearLayout = itemView.findViewById(R.id.llKeyValuePickAndDel)
        var tvDeliveryCount: TextView = itemView.findViewById(R.id.tvDCountPickAndDel)
    }

    /**
     * Parses accept_button as an Int to choose the accept label. The decline row is visible only
     * when the value is 1. For example, "2" gives the OK label and hides decline, while "1" gives
     * the accepted label and shows decline. A null task or a non-numeric value throws and is
     * caught, which leaves the recycled views as they were before.
     */
    private fun setButtonText(viewHolder: RecyclerView.ViewHolder, task: NewTask?) {
        try {
            val buttonType = task!!.accept_button.toInt()
            when (viewHolder) {
                is SinglePickUp -> {
                    viewHolder.tvAccept.setText(getPositiveButtonText(buttonType))
                    viewHolder.tvDecline.setText(Restring.getString(activity, R.string.decline_text))
                    if (buttonType != 1) {
                        viewHolder.llDecline.visibility = View.GONE
                    } else {
                        viewHolder.llDecline.visibility = View.VISIBLE
                    }
                }
                is SingleDelivery -> {
                    viewHolder.tvAccept.setText(getPositiveButtonText(buttonType))
                    viewHolder.tvDecline.setText(Restring.getString(activity, R.string.decline_text))
                    if (buttonType != 1) {
                        viewHolder.llDecline.visibility = View.GONE
                    } else {
                        viewHolder.llDecline.visibility = View.VISIBLE
                    }
                }
                is BothPickUpAndDelivery -> {
                    viewHolder.tvAccept.setText(getPositiveButtonText(buttonType))
                    viewHolder.tvDecline.setText(Restring.getString(activity, R.string.decline_text))
                    if (buttonType != 1) {
                        viewHolder.llDecline.visibility = View.GONE
                    } else {
                        viewHolder.llDecline.visibility = View.VISIBLE
                    }
                }
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the pickup detail rows from the m string of the first pickup. The string splits on
     * "|" into alternating keys and values, and each pair becomes one TextView reading "key:
     * value" with the key in bold. For example, "a|b|c|d" gives two rows, "a: b" and "c: d".
     * Trailing empty pieces are dropped before counting, so "a|b|" still gives one row. An odd
     * count, such as from "a|b|c", adds no rows at all.
     */
    private fun setPickUpKeyValue(freelancerTask: FreelancerTask, viewHolder: RecyclerView.ViewHolder) {
        val keyValuelayoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        keyValuelayoutParams.setMargins(0, -Utils.dpToPx(context, 20f), 0, 0)
        val keyValuelayoutParams1: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        keyValuelayoutParams1.setMargins(0, Utils.dpToPx(context, 9f), 0, 0)
        // Decides, for every row, whether the text goes to the pickup-only container or to the
        // container matched in the when below.
        val aSinglePickUp = viewHolder is SinglePickUp
        // Clearing first stops a recycled holder from keeping the rows of the task it showed
        // before. A holder of any other class is not cleared here.
        when (viewHolder) {
            is SinglePickUp -> {
                viewHolder.llKeyValuePickup.removeAllViews()
            }
            is BothPickUpAndDelivery -> {
                viewHolder.llKeyValuePickup.removeAllViews()
            }
        }
        val taskDetailsString = freelancerTask.getPickups()[0].m
        if (Utils.hasData(taskDetailsString)) {
            // "key|value|key|value..." pairs
            val pairValue = taskDetailsString.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Only a complete set of pairs is shown, so i + 1 is always a valid index inside the
            // loop.
            if (pairValue.size % 2 == 0) {
                var i = 0
                while (i < pairValue.size) {
                    val textView = TextView(context)
                    // The key "t_d" is shown as the localized description label instead of the raw
                    // key.
                    spannableString = if (pairValue[i] == "t_d") {
                        SpannableStringBuilder(context?.getString(R.string.description) + ": ")
                    } else {
                        SpannableStringBuilder(pairValue[i] + ": ")
                    }
                    // The span runs up to length - 1, so it covers the key and the colon but not
                    // the trailing space.
                    spannableString.setSpan(
                            StyleSpan(Typeface.BOLD),
                            0,
                            spannableString.length - 1,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    textView.text = spannableString
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The text appearance is applied only on API level M and above, because
                        // the single-argument setTextAppearance needs that level. Older devices
                        // keep the default appearance.
                        textView.setTextAppearance(R.style.CustomTextAppearance_Bold)
                    }
                    // The value is appended after the bold key, so it comes directly after the
                    // "key: " prefix.
                    textView.append(pairValue[i + 1])
                    // Text size is set in sp, after the appearance, so the 14sp here is not
                    // replaced by the style's size.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    if (aSinglePickUp) {
                        (viewHolder as SinglePickUp).llKeyValuePickup.addView(textView)
                    } else {
                        // For holders that are not SinglePickUp, the row goes to the delivery
                        // container of a SingleDelivery holder or to the pickup container of a
                        // combined holder.
                        when (viewHolder) {
                            is SingleDelivery -> {
                                viewHolder.llKeyValueDelivery.addView(textView)
                            }
                            is BothPickUpAndDelivery -> {
                                viewHolder.llKeyValuePickup.addView(textView)
                            }
                        }
                    }
                    // Advances by two to move to the next key and value pair.
                    i = i + 2
                }
            }
        }
    }

    /**
     * Same parsing and row building as setPickUpKeyValue, but it reads the m string of the first
     * delivery and fills the delivery containers. Rows are added only for SingleDelivery and
     * BothPickUpAndDelivery holders.
     */
    private fun setDeliveryKeyValue(freelancerTask: FreelancerTask, viewHolder: RecyclerView.ViewHolder) {
        val keyValuelayoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        keyValuelayoutParams.setMargins(0, -Utils.dpToPx(context, 20f), 0, 0)
        val keyValuelayoutParams1: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        keyValuelayoutParams1.setMargins(0, Utils.dpToPx(context, 9f), 0, 0)
        // When true, each row goes directly to the delivery-only container. Otherwise the when
        // below handles the combined holder.
        val aSingleDelivery = viewHolder is SingleDelivery
        when (viewHolder) {
            is SingleDelivery -> {
                viewHolder.llKeyValueDelivery.removeAllViews()
            }
            is BothPickUpAndDelivery -> {
                viewHolder.llKeyValueDelivery.removeAllViews()
            }
        }
        // The list is indexed at 0, so the task must have at least one delivery whenever this
        // runs.
        val taskDetailsString = freelancerTask.getDeliveries()[0].m
        if (Utils.hasData(taskDetailsString)) {
            // "key|value|key|value..." pairs
            val pairValue = taskDetailsString.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // An odd number of pieces means a key has no value, and then no rows are added.
            if (pairValue.size % 2 == 0) {
                var i = 0
                while (i < pairValue.size) {
                    val textView = TextView(context)
                    spannableString = if (pairValue[i] == "t_d") {
                        SpannableStringBuilder(context?.getString(R.string.description) + ": ")
                    } else {
                        SpannableStringBuilder(pairValue[i] + ": ")
                    }
                    spannableString.setSpan(
                            StyleSpan(Typeface.BOLD),
                            0,
                            spannableString.length - 1,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    textView.text = spannableString
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        textView.setTextAppearance(R.style.CustomTextAppearance_Bold)
                    }
                    textView.append(pairValue[i + 1])
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    if (aSingleDelivery) {
                        (viewHolder as SingleDelivery).llKeyValueDelivery.addView(textView)
                    } else {
                        when (viewHolder) {
                            is BothPickUpAndDelivery -> {
                                viewHolder.llKeyValueDelivery.addView(textView)
                            }
                        }
                    }
                    i = i + 2
                }
            }
        }
    }

    /**
     * Fills the time/type line, address, distance and extra-job count for one job. The same code
     * serves the pickup and delivery halves of every layout, because the caller passes in the
     * TextViews to fill.
     */
    private fun setTaskData(currentJob: NewTask, tvTimeAndType: TextView, tvAddress: TextView, tvDistance: TextView, tvCount: TextView) {
        // A taxi task shows only its type text. Pickup and delivery show "time - type", and every
        // other type shows only the time.
        if (currentJob.isTaxiTask) {
            tvTimeAndType.text = currentJob.getTaskTypeText(activity)
        } else if (currentJob.taskType == Constants.TaskType.DELIVERY || currentJob.taskType == Constants.TaskType.PICK_UP) {
            tvTimeAndType.text = currentJob.getTimeAndDateOfTask(activity) + " - " + currentJob.getTaskTypeText(activity)
        } else {
            tvTimeAndType.text = currentJob.getTimeAndDateOfTask(activity)
        }
        val clientName = currentJob.customerName
        if (clientName.isNotEmpty()) {
            // Newlines are removed with no space put in, so a multi-line address is joined into
            // one line. When a customer name exists, it comes first, followed by a comma.
            tvAddress.text = clientName + ", " + currentJob.jobAddress.replace("\\n".toRegex(), "")
        } else {
            tvAddress.text = currentJob.jobAddress.replace("\\n".toRegex(), "")
        }
        // Distance appears only for pickup and delivery tasks. An empty result from
        // calculateDistance hides the view even for those types.
        if (isShowDistance(currentJob.taskType)) {
            tvDistance.visibility = View.VISIBLE
            val distanceText = calculateDistance(currentJob)
            if (distanceText.isEmpty()) {
                tvDistance.visibility = View.GONE
            } else {
                tvDistance.visibility = View.VISIBLE
            }
            tvDistance.text = distanceText
        } else {
            tvDistance.visibility = View.GONE
        }
        // For appointment and mobile workforce tasks, the count view's visibility is not changed
        // here.
        if (currentJob.taskType != Constants.TaskType.APPOINTMENT && currentJob.taskType != Constants.TaskType.MOBILE_WORKFORCE) {
            // The first job is the one shown on the card, so the count shows the rest. For
            // example, a job_count of 3 shows "2" followed by the more-pickup or more-delivery
            // label.
            if (currentJob.job_count > 1) {
                tvCount.visibility = View.VISIBLE
                val deliveryCount: String = if (currentJob.taskType == Constants.TaskType.PICK_UP) {
                    Restring.getString(activity, R.string.more_pickup)
                } else {
                    Restring.getString(activity, R.string.more_delivery)
                }
                tvCount.text = (currentJob.job_count - 1).toString() + " " + deliveryCount
            } else {
                tvCount.visibility = View.GONE
            }
        }
    }

    /**
     * Measures the distance from the last known location to the task. It uses miles when the fleet
     * setting is "MILE" and kilometres otherwise, then multiplies by distancefactor. The result is
     * formatted to two decimals in the app's locale. For example, 1.234 km with a factor of 1.0
     * gives "1.23" followed by the km-away label, with a comma separator in locales that use one.
     * Any exception, including a null fleetInfo, is logged as an analytics event and gives "",
     * which hides the distance view.
     */
    private fun calculateDistance(task: NewTask): String {
        try {
            val currentDistance: Double
            currentDistance = if (AppManager.getInstance().fleetInfo!!.isDistanceIn == "MILE") {
                MapUtils.distanceInMiles(LocationUtils.getLastLatLng(activity), task.latLng)
            } else {
                MapUtils.distanceInKM(LocationUtils.getLastLatLng(activity), task.latLng)
            }
            val totalDistance = currentDistance * AppManager.getInstance().fleetInfo!!.distancefactor
            // The cast to DecimalFormat is needed so that applyPattern can be called. It sits
            // inside the try, so a failed cast also ends in the empty result.
            val df = NumberFormat.getNumberInstance(Dependencies.getLocale(activity)) as DecimalFormat
            Log.wtf(TAG, "Last Latlng :: " + LocationUtils.getLastLatLng(activity))
            // The pattern always gives two fraction digits, so 2.5 is shown as "2.50".
            df.applyPattern("0.00")
            val stringText = "${df.format(totalDistance)} ${if (AppManager.getInstance().fleetInfo!!.isDistanceIn == "MILE") {
                Restring.getString(activity, R.string.miles_away)
            } else {
                Restring.getString(activity, R.string.km_away)
            }}"
            return stringText
        } catch (e: Exception) {
            // The exception message goes into the event bundle, so the logged event shows which
            // failure happened.
            val taskBundle = Bundle()
            taskBundle.putString("exception_message", e.message)
            AppManager.getInstance().logFirebaseEvent("double_distance_parse_exception", taskBundle)
            e.printStackTrace()
        }
        return ""
    }

    /**
     * method to call api for update job status
     *
     * @param task                 task to accept
     * @param positionInNewTaskAdp adapter position
     */
    private fun apiChangeJobStatus(task: NewTask, positionInNewTaskAdp: Int) {
        // True tells the listener the task was accepted. The position lets it find the row in this
        // adapter.
        onJobStatusChangedListener.changeJobStatus(true, task, positionInNewTaskAdp)
    }

    /**
     * method to call api for decline job
     *
     * @param task                 task to decline
     * @param positionInNewTaskAdp adapter position
     */
    private fun apiDeclineJob(task: NewTask, positionInNewTaskAdp: Int) {
        // False tells the listener the task was declined.
        onJobStatusChangedListener.changeJobStatus(false, task, positionInNewTaskAdp)
    }

    /**
     * method to get string according to positive button status
     *
     * @param buttonType accept button type of the task
     */
    private fun getPositiveButtonText(buttonType: Int): String {
        // Button type 1 gives the accepted label and 2 gives the OK label. Type 0 and any unknown
        // value give the acknowledged label.
        return when (buttonType) {
            0 -> Constants.TaskStatus.ACKNOWLEDGED.getActive(context)
            1 -> Constants.TaskStatus.ACCEPTED.getActive(context)
            2 -> Constants.TaskStatus.OK.getActive(context)
            else -> Constants.TaskStatus.ACKNOWLEDGED.getActive(context)
        }
    }

    /**
     * whether the distance is shown for the given task type
     */
    private fun isShowDistance(taskType: Constants.TaskType): Boolean {
        return taskType == Constants.TaskType.PICK_UP || taskType == Constants.TaskType.DELIVERY
    }
}
