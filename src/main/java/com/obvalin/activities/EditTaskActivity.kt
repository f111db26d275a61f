/*
 * Edits one existing task and sends the changes to the server. onCreate loads the task by the
 * "job_id" intent extra, fills the form from it and, when access control allows, renders each
 * custom field with a view chosen by its data type. Address, date and time pickers, the barcode
 * scanner and sub-screens return through callbacks that write into currentTask and the form
 * fields, so the task object is the shared state that everything reads. On save, the date rules
 * and contact details are checked first. getCommonBuilder then turns the form and custom fields
 * into the editTask request body, and a success stores the task locally and closes the screen.
 */
package com.obvalin.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.DatePicker
import android.widget.TimePicker
import android.widget.Toast

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.internal.LinkedTreeMap
import com.google.zxing.integration.android.IntentIntegrator
import com.obvalin.R
import com.obvalin.activities.addNewTask.GetAddress
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.CustomFieldAudioView
import com.obvalin.customview.CustomFieldCalendarView
import com.obvalin.customview.CustomFieldCheckBox
import com.obvalin.customview.CustomFieldCheckList
import com.obvalin.customview.CustomFieldConditionalView
import com.obvalin.customview.CustomFieldDocumentView
import com.obvalin.customview.CustomFieldDropDownView
import com.obvalin.customview.CustomFieldImageView
import com.obvalin.customview.CustomFieldTextView
import com.obvalin.customview.CustomFieldVerifyBarcodeView
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.OptionsDialog
import com.obvalin.fragment.picker.DatePickerFragment
import com.obvalin.fragment.picker.TimePickerFragment
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.model.CustomFieldTableValue
import com.obvalin.model.Task
import com.obvalin.model.subtask.TableData
import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_edit_task.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is its own click, date, time, media-completion and custom-field listener, so picker
 * dialogs, the audio player and custom field views all call back into this one object. Which start
 * or end slot a picker result fills depends on isStartDate at the moment the result arrives.
 */
@Suppress("NAME_SHADOWING")
class EditTaskActivity : BaseActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener, MediaPlayer.OnCompletionListener,
    CustomViewListener {

    /**
     * Loaded in getBundleData. Any method that reads it before onCreate has run throws, because it
     * is lateinit.
     */
    private lateinit var currentTask: Task
    /**
     * Sent as the "templates_array" extra when the template search screen is opened.
     */
    private var templatesArray: Array<String>? = null
    /**
     * Start time chosen in the time picker. showTimePicker presets the picker from hour and minute
     * once a time is picked, so the starting minute of -1 means no preset.
     */
    private var hour = 0
    private var minute = -1
    /**
     * End-time counterparts of hour and minute, with the same preset rule.
     */
    private var endHour = 0
    private var endMinute = -1

    /**
     * Start date from the date picker. month keeps the picker's zero-based value and is passed
     * unchanged to Calendar.set in setDateTimeText. openDatePicker presets the picker only when
     * day, month and year are all positive.
     */
    private var day = 0
    private var month:Int = 0
    private var year = 0
    /**
     * End-date counterparts of day, month and year, filled when isStartDate is false.
     */
    private var endDay = 0
    private var endMonth:Int = 0
    private var endYear = 0
    /**
     * Last location returned by the address picker. When present, it is copied into
     * currentTask.latLng and sent back to the picker as its starting point.
     */
    private var latlng: LatLng? = null
    /**
     * Start and end as strings that isValidDateAndTime parses. They are loaded from the task, then
     * replaced with "yyyy-MM-dd HH:mm:ss" text once a time is picked.
     */
    private var startDate = ""
    private var endDate = ""
    /**
     * Set by the click handler before a picker opens. onDateSet, onTimeSet and setDateTimeText use
     * it to choose the start or end slot, and isValidDateAndTime uses it to decide which time to
     * check.
     */
    private var isStartDate: Boolean = false
    private var isAddressUpdated: Boolean = false
    private var mLocale: Locale? = null
    /**
     * Stays false until a time is picked, so saving an untouched form skips every date check.
     */
    private var performValidation: Boolean = false
    private var taskDeleted: Boolean = false
    /**
     * Index of the custom field the latest callback refers to. The barcode, checklist and audio
     * lookups read the view at this index, either in the top-level list or inside a conditional
     * child item.
     */
    private var customFieldImageViewPosition: Int = 0
    /**
     * Scanned and manually typed barcodes are applied only while this equals 525, its starting
     * value.
     */
    private var barcodeRequestCode = 525
    /**
     * Used as the log tag and as the fragment tag when the date and time pickers are shown.
     */
    private val TAG: String = CreateTaskActivity::class.java.name
    /**
     * getCommonBuilder adds the top-level "fleet_data" entry only when this is non-null and
     * returnFromSubTask is also set.
     */
    private var customFieldTable: CustomField? = null
    /**
     * Set when a custom field comes back under request code 521.
     */
    private var returnFromSubTask: Boolean = false
    /**
     * Both stay -1 until setConditionalItemPosition runs. While either is -1, the lookups search
     * only the top-level custom field list.
     */
    private var parentItemPosition = -1
    private var childItemPosition = -1

    override fun increaseHitCount(message: String, uniqueId: String, fieldType: Int) {
        TODO("not implemented")
    }

    override fun decreaseHitCount(uniqueId: String) {
        TODO("not implemented")
    }

    /**
     * Marks the task as deleted and reports RESULT_OK, so the caller can refresh before this
     * screen closes.
     */
    override fun onTaskDeleted(message: String) {
        taskDeleted = true
        setResult(Activity.RESULT_OK)
        onBackPressed()
    }

    override fun setBarcodeRequestCode(barcodeRequestCode: Int) {


    }

    /**
     * Lets custom field views read the task being edited. It requires onCreate to have loaded the
     * task first.
     */
    override fun getCurrentTask(): Task {
        return this.currentTask


    }

    /**
     * Offers scanning or typing a barcode. Scanning starts the ZXing scanner, whose result comes
     * back through the else branch of onActivityResult. Typing opens the keyboard and asks the
     * barcode view at the current position to accept manual input.
     */
    override fun scanBarcodePopup(message: String) {
        appManager.logFirebaseEvent("barcode_add")
        OptionsDialog.Builder(this).message(message)
            .positiveButton(R.string.scan)
            .negativeButton(R.string.manually)
            .listener(
                object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        appManager.logFirebaseEvent("barcode_add_scan")
                        val integrator = IntentIntegrator(this@EditTaskActivity)
                        integrator.setOrientationLocked(false)
                        integrator.initiateScan()

                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        appManager.logFirebaseEvent("barcode_add_manual")
                        if (barcodeRequestCode == 525) {
                            Utils.showSoftKeyboard(this@EditTaskActivity)
                            val customFieldBarcodeView = getCustomFieldBarcode()
                            customFieldBarcodeView?.addBarcodeManually()
                        }
                    }
                }).build().show()

    }

    /**
     * Records which top-level custom field the next barcode, checklist or audio lookup concerns.
     */
    override fun setCustomFieldPosition(position: Int) {
        this.customFieldImageViewPosition = position


    }

    override fun setBarcodeView(view: View) {


    }

    /**
     * Stores the path to a field nested inside a conditional field: the parent field index, the
     * child item index, then the index of the item inside that child.
     */
    override fun setConditionalItemPosition(parentPosition: Int, childPosition: Int, itemPosition: Int) {
        this.parentItemPosition = parentPosition
        this.childItemPosition = childPosition
        this.customFieldImageViewPosition = itemPosition


    }


    override fun openAddCaptionsActivity(image: String, requestCode: Int) {


    }


    /**
     * Called by MediaPlayer when playback ends. Only the audio view at the current position is
     * stopped.
     */
    override fun onCompletion(mediaPlayer: MediaPlayer?) {
        getCustomFieldAudioView()?.stopAudioPlayer(true)


    }


    /**
     * Walks the top-level custom fields and stops each audio view that is still playing.
     */
    override fun stopPlayer() {
        currentTask.fields?.custom_field?.apply {
            if (isNotEmpty()) {
                forEach {
                    if (it.view is CustomFieldAudioView) {
                        if ((it.view as CustomFieldAudioView).getAudioPlayer().isAudioPlaying)
                            (it.view as CustomFieldAudioView).stopAudioPlayer(true)
                    }
                }
            }
        }


    }


    override fun deleteCustomFieldImage(position: Int) {


    }

    override fun deleteConditionalCustomFieldImage(parentPosition: Int, childPosition: Int, itemPosition: Int, position: Int) {


    }


    override fun deleteConditionalCustomFieldDocument(parentPosition: Int, childPosition: Int, itemPosition: Int, position: Int) {


    }

    override fun deleteCustomFieldDocument(position: Int) {


    }


    /**
     * The order matters. Listeners need the inflated layout, and getBundleData must set
     * currentTask before the form filling and the access check read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_task)
        setOnClickListeners()
        mLocale = Dependencies.getLocale(this)
        getBundleData()
        showEditDetailsUI()
        applyAccessControl()


    }

    /**
     * The template box shows the first custom field's template_id. Custom field views are built
     * only when the task has custom fields and the user may update them. The same permission
     * decides whether meta_data is sent on save.
     */
    private fun applyAccessControl() {
        // AutoCreate Template
        if (currentTask.hasCustomFields())
            et_templateEditTask.setText(currentTask.fields!!.custom_field[0]?.template_id)

        if (currentTask.hasCustomFields() && AccessControl.isUpdateCustomField(this))
            showCustomField()
    }

    private fun setOnClickListeners() {
        Utils.setOnClickListener(this, llBackEditTask, btnSaveDetailsEditTask, metAddressEditTask, llAddressEditTask, llStartTimeEditTask, metStartTimeEditTask, llEndTimeEditTask, metEndTimeEditTask)

    }

    private fun getBundleData() {
        // Looks the task up by the "job_id" extra. startDate and endDate start from the task's own
        // values, so validation has something to parse before any picker is used.
        currentTask = AppManager.getInstance().getCurrentTask(this, intent.getStringExtra("job_id"))
        startDate = currentTask.getStartDateTime(this)
        endDate = currentTask.getEndDateTime(this)
    }

    /**
     * Rebuilds the container from scratch, adding one view per visible custom field in list order.
     * A field whose data type has no matching view, or whose type is null, gets required set to
     * "0", so a field the user cannot see is not sent as mandatory. Fields with isShow false are
     * skipped without that change.
     */
    private fun showCustomField() {
        llCustomFieldsEditTask.removeAllViews()
        for (customField: CustomField in currentTask.fields!!.custom_field) {
            Log.e(TAG, customField.toString())
            var view: View? = null
            if (customField.isShow) {
                customField.data_type?.also {


                    when (it) {
                        "Text", "Number", "Email", "URL", "Barcode", "Telephone" -> view = CustomFieldTextView(this).render(customField)
                        "Dropdown" -> view = CustomFieldDropDownView(this).render(customField)
                        "Date", "Datetime-Past", "Date-Today", "Date-Future", "Datetime-Future", "Date-Past", "Date-Time" -> view = CustomFieldCalendarView(this).render(customField)
                        "Document", "DocumentWithExpiry" -> view = CustomFieldDocumentView(this).render(customField)
                        "Checkbox" -> view = CustomFieldCheckBox(this).render(customField)
                        "Image" -> view = CustomFieldImageView(this).render(customField)
                        "Audio" -> view = CustomFieldAudioView(this).render(customField)
                        "Conditional-Checkbox", "Conditional-Dropdown" -> view = CustomFieldConditionalView(this).render(customField)
                        "BarcodeVerification" -> view = CustomFieldVerifyBarcodeView(this).render(customField)
                        "Checklist", "Table" -> view = CustomFieldCheckList(this).render(customField)
                        else -> {
                            customField.required = "0" // If data type not avail at the app in app than not make it mandatory
                        }
                    }
                }
                        ?: run {
                            customField.required = "0" // If data type is null in app than not make it mandatory
                        }
            }
            // Only rendered views are added. Unknown or null types leave view null.
            view?.also { llCustomFieldsEditTask.addView(view) }
        }
    }


    /**
     * Fills the common inputs, then adapts labels and time fields to the task type. Appointments
     * and workforce tasks show both start and end. Pick-ups show only the start, labelled as a
     * pickup-before time. Deliveries hide the start and show only the end as a deliver-before
     * time.
     */
    private fun showEditDetailsUI() {
        metDescriptionEditTask.setText(currentTask.job_description)
        Utils.blockCharacter(metDescriptionEditTask)
        metStartTimeEditTask.setText(currentTask.getStartDateTime(this))
        metPhoneEditTask.setText(currentTask.phoneNumber)
        metEmailEditTask.setText(currentTask.customer_email)
        metUserNameEditTask.setText(currentTask.customerName)
        metAddressEditTask.setText(currentTask.jobAddress)

        val taskType = currentTask.taskType.value

        if (taskType == Constants.TaskType.APPOINTMENT.value) {
            btnSaveDetailsEditTask.text = Restring.getString(this, R.string.save_appointment)
            llEndTimeEditTask.visibility = View.VISIBLE
            metEndTimeEditTask.setText(currentTask.getEndDateTime(this))
            tvTaskIdEditTask.text = getString(R.string.edit_appointment)
            metStartTimeEditTask.setFloatingLabelText(getString(R.string.start_time))
            metEndTimeEditTask.setFloatingLabelText(getString(R.string.end_time))
        } else if (taskType == Constants.TaskType.MOBILE_WORKFORCE.value) {
            btnSaveDetailsEditTask.text = Restring.getString(this, R.string.save_fos)
            llEndTimeEditTask.visibility = View.VISIBLE
            metEndTimeEditTask.setText(currentTask.getEndDateTime(this))
            tvTaskIdEditTask.text = getString(R.string.edit_field_workforce)
            metStartTimeEditTask.setFloatingLabelText(getString(R.string.start_time))
            metEndTimeEditTask.setFloatingLabelText(getString(R.string.end_time))
        } else if (taskType == Constants.TaskType.PICK_UP.value) {
            btnSaveDetailsEditTask.text = Restring.getString(this, R.string.save_pickup_point)
            llEndTimeEditTask.visibility = View.GONE
            tvTaskIdEditTask.text = getString(R.string.edit_pick_up)
            metStartTimeEditTask.setFloatingLabelText(getString(R.string.pickup_before))
        } else if (taskType == Constants.TaskType.DELIVERY.value) {
            btnSaveDetailsEditTask.text = Restring.getString(this, R.string.save_delivery_point)
            llEndTimeEditTask.visibility = View.VISIBLE
            llStartTimeEditTask.visibility = View.GONE
            tvTaskIdEditTask.text = getString(R.string.edit_delivery)
            metEndTimeEditTask.setFloatingLabelText(getString(R.string.deliver_before))
            metEndTimeEditTask.setText(currentTask.getEndDateTime(this))
        }
    }

    /**
     * Only RESULT_OK results are processed. Any other result is ignored, including results the
     * base class would otherwise receive.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val extras = data?.extras

            when (requestCode) {

                // Result of the address picker, which onClick launches with code 520. The new
                // location goes into currentTask.latLng, which getCommonBuilder sends as the
                // pickup or customer coordinates.
                520 -> {
                    metAddressEditTask.setText(extras?.getString("selected_address"))
                    latlng = extras?.getParcelable("selected_latlng")
                    isAddressUpdated = true
                    latlng?.let {
                        currentTask.latLng = latlng
                    }
                }
                // An edited custom field comes back and replaces the entry with the same label. It
                // takes over the old listener, which is told to reflect the new values, so the
                // on-screen view stays bound to the list item. The checklist view at the current
                // position is refreshed afterwards.
                517 -> {
                    val customField: CustomField? = data?.getParcelableExtra(CustomField::class.java.name)
                    Log.e(TAG, "CustomField Received: " + customField)
                    // Fields are matched by label and the loop stops at the first match, so when
                    // two fields share a label only the first is replaced.
                    val previousCustomFields = currentTask.fields!!.custom_field
                    for (i in previousCustomFields.indices)
                        if (previousCustomFields[i].label == customField?.label) {
                            try {
                                customField?.listener = previousCustomFields[i].listener
                                customField?.listener?.reflect(customField)
                                previousCustomFields[i] = customField!!
                                Log.e(TAG, "CustomField Changed")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            break
                        }
                    getCustomFieldChecklist()?.updateCustomField(customField)
                }
                // Same replacement as the 517 branch, but it also sets returnFromSubTask so the
                // save request can carry the top-level fleet_data entry.
                521 -> {
                    // Get the previous CustomField and update in List
                    returnFromSubTask = true
                    var customField: CustomField? = null
                    data?.also { customField = it.getParcelableExtra(CustomField::class.java.name) }
                    customField?.also {
                        Log.e(TAG, "CustomField Received: " + it)
                        val previousCustomFields = currentTask.fields!!.custom_field
                        for (i in previousCustomFields.indices)
                            if (previousCustomFields[i].label == it.label) {
                                it.listener = previousCustomFields[i].listener
                                it.listener.reflect(it)
                                previousCustomFields[i] = it
                                Log.e(TAG, "CustomField Changed")
                                break
                            }
                    }

                    getCustomFieldChecklist()?.updateCustomField(customField)
                }
                else -> {
                    // parseActivityResult returns null for request codes that are not the
                    // scanner's, and such results go to the base class. A scan with no contents is
                    // dropped.
                    val scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
                    if (scanResult != null) {
                        if (scanResult.contents != null) {
                            if (barcodeRequestCode == 525) {
                                getCustomFieldBarcode()?.addBarcode(scanResult.contents)

                            }
                        }
                    } else {
                        super.onActivityResult(requestCode, resultCode, data)
                    }
                }
            }
        }
    }


    /**
     * Save runs the date checks first, then the contact checks, and calls the API only when both
     * pass.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.llBackEditTask -> onBackPressed()
            R.id.et_templateEditTask -> startActivityForResult(
                Intent(this, SearchTemplateActivity::class.java).putExtra("templates_array", templatesArray), 537)
            R.id.btnSaveDetailsEditTask -> if (isValidDateAndTime())
                if (isValidDetails())
                    apiEditJob()
            // The address picker opens only when a map key is configured. It receives the current
            // coordinates, the typed address and an address type derived from the task type, and
            // it answers under request code 520.
            R.id.llAddressEditTask, R.id.metAddressEditTask -> if (appManager.fleetInfo.map != null && !Utils.isEmpty(appManager.fleetInfo.map?.googleKey)) {
                val bundle = Bundle()

                if (latlng != null) {
                    bundle.putDouble("obvalin_latitude", latlng?.latitude!!)
                    bundle.putDouble("obvalin_longitude", latlng?.longitude!!)
                }
                bundle.putString("address", Utils.get(metAddressEditTask))
                when (currentTask.taskType?.value) {
                    Constants.TaskType.PICK_UP.value -> bundle.putString("address_type", "pickup")
                    Constants.TaskType.DELIVERY.value -> bundle.putString("address_type", "delivery")
                    else -> bundle.putString("address_type", "address")
                }


                Transition.transitForResult(this, GetAddress::class.java, 520, bundle)
            } else Utils.snackBar(this, getString(R.string.google_map_key_is_empty))
            // The start and end flows share the same picker chain. isStartDate, set here, tells
            // the shared callbacks which slot to fill.
            R.id.metStartTimeEditTask, R.id.llStartTimeEditTask -> {
                isStartDate = true
                openDatePicker()
            }
            R.id.llEndTimeEditTask, R.id.metEndTimeEditTask -> {
                isStartDate = false
                openDatePicker()
            }
            else -> {
            }
        }

    }

    /**
     * Dates before today cannot be chosen. The picker is preset with the last chosen date for the
     * active slot when all three parts of that date are positive.
     */
    private fun openDatePicker() {
        val datePickerFragment = DatePickerFragment()
        datePickerFragment.setListener(this)
        datePickerFragment.setMinDate(System.currentTimeMillis())
        if (isStartDate) {
            if (year > 0 && month >= 0 && day > 0) {
                datePickerFragment.setDay(day)
                datePickerFragment.setMonth(month)
                datePickerFragment.setYear(year)
            }
        } else if (endYear > 0 && endMonth >= 0 && endDay > 0) {
            datePickerFragment.setDay(endDay)
            datePickerFragment.setMonth(endMonth)
            datePickerFragment.setYear(endYear)
        }
        datePickerFragment.show(supportFragmentManager, TAG)
    }

    /**
     * Serialises custom fields into the JSON the server expects. Every field gets the same base
     * keys, and its data type then adds or overrides "input", "data", "fleet_data" and
     * type-specific keys. Conditional fields call this method again for each child item's fields,
     * so nested fields are encoded the same way. A JSONException stops the loop and returns what
     * was built so far. A null list gives an empty array.
     */
    private fun getCustomFieldJSONArray(selectedCustomFieldItems: java.util.ArrayList<CustomField>?): JSONArray {
        val jsonArray = JSONArray()
        try {
            if (null != selectedCustomFieldItems) {
                for (customFieldData in selectedCustomFieldItems) {
                    val json = JSONObject()
                    json.put("input", customFieldData.input)
                    json.put("label", customFieldData.label)
                    json.put("data_type", customFieldData.data_type)
                    json.put("app_side", customFieldData.app_sideString)
                    json.put("required", Utils.toInt(customFieldData.required))
                    json.put("value", customFieldData.value)
                    json.put("template_id", customFieldData.template_id)
                    json.put("display_name", customFieldData.displayName)
                    json.put("appCheck", customFieldData.appCheck)
                    // Sent as 1 or 0 rather than as a boolean.
                    json.put("before_start", if (customFieldData.isBeforeStart) 1 else 0)

                    when (customFieldData.data_type) {
                        "Checklist" -> {
                            json.put("data", customFieldData.data)
                            json.put("fleet_data", customFieldData.fleet_data)
                        }
                        "Dropdown" -> {
                            // For dropdowns, "show_dropdown" is always true and every option is
                            // listed as an object with id and value.
                            json.put("show_dropdown", true)
                            json.put("input", customFieldData.input)
                            json.put("data", customFieldData.data)
                            json.put("fleet_data", customFieldData.fleet_data)

                            // Prepare Dropdown JSONArray
                            val dropdownArray = JSONArray()
                            customFieldData.dropdown.forEach {
                                val dropdownJSONObject = JSONObject()
                                dropdownJSONObject.put("id", it.id)
                                dropdownJSONObject.put("value", it.value)
                                dropdownArray.put(dropdownJSONObject)
                            }
                            json.put("dropdown", dropdownArray)
                        }
                        "Table" -> {
                            // Table content comes from Utils.assign of fleet_data and data, with
                            // every double backslash removed before Gson parses it into TableData.
                            // The table is rebuilt as head, subHead, body and an empty other
                            // array, and that one object is sent as data, input and fleet_data.
                            // Any exception leaves the field with only its base keys.
                            try {
                                val obtainedQuery = Utils.assign(customFieldData.fleet_data, customFieldData.data)
                                val str = obtainedQuery.replace("\\\\", "", false)
                                val obtainedTable: TableData? = Gson().fromJson(str.replace("\\\\", "", false), TableData::class.java)

                                val newJsonObject = JSONObject()
                                val headArray = JSONArray()
                                val bodyArray = JSONArray()
                                val subHeadArray = JSONArray()
                                val otherArray = JSONArray()

                                // head
                                for (index in 0 until (obtainedTable!!.head.size)) {
                                    val head = obtainedTable.head[index]
                                    val jsonHead = JSONObject()
                                    jsonHead.put("label", head.label)
                                    jsonHead.put("display_name", head.displayName)
                                    jsonHead.put("type", head.type)
                                    jsonHead.put("arth", head.arth)
                                    jsonHead.put("id", head.id)
                                    jsonHead.put("show", head.show)
                                    jsonHead.put("app_side", head.app_side)
                                    jsonHead.put("required", head.required)

                                    // add in headArray
                                    headArray.put(jsonHead)

                                    // subHeadArray
                                    val jsonSubHead = JSONObject()
                                    jsonSubHead.put("val", "")
                                    jsonSubHead.put("id", head.id)
                                    jsonSubHead.put("head", head.label)
                                    subHeadArray.put(jsonSubHead)
                                }

                                // body
                                for (index in 0 until (obtainedTable.body.size)) {

                                    val tableItem = obtainedTable.body[index]
                                    val tableItemJSON = JSONArray()
                                    // Cells are matched to columns by position, so each row must
                                    // have no more cells than head has columns.
                                    for (childIndex in 0 until (tableItem.size)) {
                                        val childTableItem = tableItem[childIndex]
                                        val jsonChildItem = JSONObject()
                                        jsonChildItem.put("id", childTableItem.id)
                                        jsonChildItem.put("head", childTableItem.head)
                                        // Non-empty location cells are sent as an object with
                                        // "add", "lat" and "lng" instead of the raw value.
                                        if (obtainedTable.head[childIndex].type == "location" && childTableItem.`val` != null && childTableItem.`val`.toString().isNotEmpty()) {
                                            jsonChildItem.put("loc", childTableItem.loc)

                                            val jsonLocationVal = JSONObject()
                                            // The cell value may be a JSON string or a map that
                                            // Gson has already built. A string parses directly.
                                            // Otherwise the map's "add", "lat" and "lng" entries
                                            // are read.
                                            val locationValue: CustomFieldTableValue? = try {
                                                Gson().fromJson(childTableItem.`val`.toString(), CustomFieldTableValue::class.java)
                                            } catch (e: JsonSyntaxException) {
                                                // The value is already a parsed map rather than a JSON string
                                                @Suppress("UNCHECKED_CAST")
                                                val valueMap = childTableItem.`val` as LinkedTreeMap<String, Any>
                                                CustomFieldTableValue(valueMap["add"]!!.toString(), valueMap["lat"], valueMap["lng"])
                                            }
                                            jsonLocationVal.put("add", locationValue!!.add)
                                            jsonLocationVal.put("lat", locationValue.lat)
                                            jsonLocationVal.put("lng", locationValue.lng)

                                            jsonChildItem.put("val", jsonLocationVal)
                                        } else if (obtainedTable.head[childIndex].type == "status" && childTableItem.`val` != null && childTableItem.`val`.toString().isNotEmpty()) {
                                            val int = Math.floor(childTableItem.`val`.toString().toDouble()).toInt()
                                            jsonChildItem.put("val", int)
                                        } else
                                            jsonChildItem.put("val", childTableItem.`val`)
                                        // add in tableItemJSON
                                        tableItemJSON.put(jsonChildItem)
                                    }
                                    // add in body Array
                                    bodyArray.put(tableItemJSON)
                                }
                                newJsonObject.put("head", headArray)
                                newJsonObject.put("other", otherArray)
                                newJsonObject.put("body", bodyArray)
                                newJsonObject.put("subHead", subHeadArray)

                                json.put("data", newJsonObject)
                                json.put("input", newJsonObject)
                                json.put("fleet_data", newJsonObject)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        "Conditional-Checkbox", "Conditional-Dropdown" -> {
                            json.put("data", customFieldData.data)
                            json.put("fleet_data", customFieldData.fleet_data)
                            // When the conditional field has child items, each one is sent twice.
                            // With its nested fields it goes under "child_items". As a bare
                            // id/value pair it goes under "dropdown" or "checkbox", depending on
                            // the data type.
                            if (Utils.hasData(customFieldData.childItemList)) {
                                val childItemsArray = JSONArray()
                                val choosenChildValueArray = JSONArray()

                                for (index in 0 until customFieldData.childItemList.size) {
                                    val jsonItem = JSONObject()
                                    val choosenJsonItem = JSONObject()
                                    val childItem = customFieldData.childItemList[index]
                                    jsonItem.put("id", childItem.id)
                                    jsonItem.put("value", childItem.value)
                                    // The recursive call encodes the child item's own fields with
                                    // the same rules.
                                    jsonItem.put("items", getCustomFieldJSONArray(childItem.items))

                                    // Add selected ChildItem & it's value
                                    choosenJsonItem.put("id", childItem.id)
                                    choosenJsonItem.put("value", childItem.value)
                                    choosenChildValueArray.put(choosenJsonItem)

                                    // Add in childItemsArray
                                    childItemsArray.put(jsonItem)
                                }

                                // Add Child Items
                                if (customFieldData.data_type == "Conditional-Dropdown")
                                    json.put("dropdown", choosenChildValueArray)
                                else
                                    json.put("checkbox", choosenChildValueArray)
                                json.put("child_items", childItemsArray)
                            }
                        }
                        "Date", "Date-Future", "Datetime-Past", "Datetime-Future", "Date-Today", "Date-Past", "Date-Time" -> {
                            json.put("input", customFieldData.input)
                            if (!Utils.isEmpty(customFieldData.data) && !customFieldData.data.equals("0000-00-00 00:00:00", true))
                                json.put("data", Utils.assign(customFieldData.data))
                            if (!Utils.isEmpty(customFieldData.fleet_data) && !customFieldData.fleet_data.equals("0000-00-00 00:00:00", true))
                                json.put("fleet_data", Utils.assign(customFieldData.fleet_data))
                        }
                        else -> {
                            // Other types send input, data and fleet_data, each passed through
                            // Utils.assign.
                            json.put("input", customFieldData.input)
                            json.put("data", Utils.assign(customFieldData.data))
                            json.put("fleet_data", Utils.assign(customFieldData.fleet_data))
                        }
                    }
                    // Add in JSONArray
                    jsonArray.put(json)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonArray
    }

    /**
     * Builds the editTask body from the form and currentTask. Contact and address inputs go under
     * pickup keys for pick-ups and under customer keys for deliveries, appointments and workforce
     * tasks. A task with no type returns before any address or contact keys are added.
     */
    private fun getCommonBuilder(): HashMap<String, Any> {
        val bodyMap = HashMap<String, Any>()
        bodyMap["access_token"] = Dependencies.getAccessToken(this)
        bodyMap["job_description"] = Utils.get(metDescriptionEditTask)
        // This value is replaced further down by the task's own fleet_id, because the map keeps
        // only the last value per key.
        bodyMap["fleet_id"] = Dependencies.getFleetId(this)
        bodyMap["barcode"] = Utils.assign(currentTask.barcode)
        bodyMap["job_id"] = Utils.toInt(currentTask.job_id)
        bodyMap["has_pickup"] = currentTask.hasPickup()
        bodyMap["has_delivery"] = currentTask.hasDelivery()
        // Always formatted with the English locale, so digits and separators do not follow the
        // device locale.
        bodyMap["current_date"] = Utils.getConvertedDate(Locale.ENGLISH, Calendar.getInstance().time, "yyyy-MM-dd HH:mm:ss")
        bodyMap["pickup_delivery_relationship"] = currentTask.pickupDeliveryRelationship
        // Sent as the negation of Dependencies.getTimeZoneInMinutes().
        bodyMap["timezone"] = -Dependencies.getTimeZoneInMinutes()
        bodyMap["job_status"] = Utils.toInt(currentTask.jobStatus)
        bodyMap["job_type"] = currentTask.jobType

        bodyMap["order_id"] = Utils.assign(currentTask.order_id)
        bodyMap["fleet_id"] = Utils.toInt(currentTask.fleet_id)


        // Sends the serialised custom fields once more at the top level of the body, next to
        // meta_data.
        if (returnFromSubTask && customFieldTable != null) { // Update Suntask
            bodyMap["fleet_data"] = getCustomFieldJSONArray(currentTask.fields!!.custom_field)
        }

        // Add Meta Data
        val metaJsonObject = JSONObject()
        // meta_data holds an empty "extras" object and "items". "items" is the serialised custom
        // field list, or an empty string when the task has no fields.
        metaJsonObject.put("extras", JSONObject())

        currentTask.fields?.apply {
            if (custom_field != null) {
                val customFieldArray = getCustomFieldJSONArray(custom_field)
                metaJsonObject.put("items", customFieldArray)
            } else
                metaJsonObject.put("items", "")
        } ?: metaJsonObject.put("items", "")

        // Custom field changes are sent only if the user may update them, the same check that
        // decides whether they were shown.
        if (AccessControl.isUpdateCustomField(this@EditTaskActivity))
            bodyMap["meta_data"] = metaJsonObject

        // Tags are sent as an empty string when the task has none.
        currentTask.tags?.apply { bodyMap["tags"] = this }
                ?: run { bodyMap["tags"] = "" }

        when {
            currentTask.taskType == null ->
                return bodyMap
            // Times and coordinates come from currentTask, which the pickers and the address
            // result update. The contact inputs are read directly from the form.
            currentTask.taskType.value == Constants.TaskType.PICK_UP.value -> {
                // Add Pickup Points
                currentTask.latLng?.also {
                    bodyMap["job_pickup_latitude"] = it.latitude
                    bodyMap["job_pickup_longitude"] = it.longitude
                }
                bodyMap["job_pickup_address"] = Utils.get(metAddressEditTask)
                bodyMap["job_pickup_phone"] = Utils.get(metPhoneEditTask)
                bodyMap["job_pickup_email"] = Utils.get(metEmailEditTask)
                bodyMap["job_pickup_name"] = Utils.get(metUserNameEditTask)
                bodyMap["job_pickup_datetime"] = currentTask.jobPickupDatetime
            }
            currentTask.taskType.value == Constants.TaskType.DELIVERY.value -> {
                // Add Delivery Points
                currentTask.latLng?.also {
                    bodyMap["latitude"] = it.latitude
                    bodyMap["longitude"] = it.longitude
                }
                bodyMap["customer_address"] = Utils.get(metAddressEditTask)
                bodyMap["customer_phone"] = Utils.get(metPhoneEditTask)
                bodyMap["customer_email"] = Utils.get(metEmailEditTask)
                bodyMap["customer_username"] = Utils.get(metUserNameEditTask)
                bodyMap["job_delivery_datetime"] = currentTask.jobDeliverDatetime
            }
            // Appointments and workforce tasks send both the start (pickup) and end (delivery)
            // times.
            currentTask.taskType.value == Constants.TaskType.APPOINTMENT.value || currentTask.taskType.value == Constants.TaskType.MOBILE_WORKFORCE.value -> {
                currentTask.latLng?.also {
                    bodyMap["latitude"] = it.latitude
                    bodyMap["longitude"] = it.longitude
                }
                bodyMap["customer_address"] = Utils.get(metAddressEditTask)
                bodyMap["customer_phone"] = Utils.get(metPhoneEditTask)
                bodyMap["customer_email"] = Utils.get(metEmailEditTask)
                bodyMap["customer_username"] = Utils.get(metUserNameEditTask)

                bodyMap["job_pickup_datetime"] = currentTask.jobPickupDatetime
                bodyMap["job_delivery_datetime"] = currentTask.jobDeliverDatetime
            }
        }

        return bodyMap
    }

    /**
     * When offline, only a snackbar is shown. On success the message is shown, the local copy of
     * the task is updated, RESULT_OK is set and the screen closes. A failure is only logged and
     * the form stays open.
     */
    private fun apiEditJob() {
        if (!NetworkUtils.isDeviceOnline(this))
            Utils.snackBar(this, R.string.not_connected_to_internet_text)
        else
            RestClient.getApiInterface(this).editTask(getCommonBuilder())
                    .enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
                        override fun success(commonResponse: CommonResponse) {
                            Utils.snackBar(this@EditTaskActivity, commonResponse.message, Toast.LENGTH_LONG)
                            RealmOperations.updateTaskIfExist(this@EditTaskActivity, currentTask)
                            setResult(Activity.RESULT_OK)
                            onBackPressed()
                        }

                        override fun failure(error: APIError<*>) {
                            Log.d("error", error.message)
                        }
                    })

    }

    /**
     * Closes through Transition.exit instead of the default back handling. onTaskDeleted and a
     * successful save also leave the screen this way.
     */
    override fun onBackPressed() {
        Transition.exit(this)
    }

    /**
     * Checks run in the order phone, email, address, and stop at the first failure, which gets an
     * error and focus. The phone is first reduced to digits and dots, so "(12) 34-5" becomes
     * "12345". An empty result skips the phone check, and a validator exception counts as invalid.
     * The address is required, while email and phone are optional.
     */
    private fun isValidDetails(): Boolean {
        val phoneNumber = Utils.get(metPhoneEditTask).replace("""[^\d.]""".toRegex(), "")
        if (phoneNumber.isNotEmpty()) {
            val isValidPhoneNumber = try {
                Utils.isValidPhoneNumber(phoneNumber)
            } catch (e: Exception) {
                Log.e("TAG", "Validating Phone Number: $e")
                false
            }
            if (!isValidPhoneNumber) {
                Utils.setErrorOn(metPhoneEditTask, Restring.getString(this, R.string.invalid_phone_number))
                metPhoneEditTask.requestFocus()
                return false
            }
        }
        if (metEmailEditTask.text.toString().isNotEmpty() && !Utils.isEmailValid(metEmailEditTask.text.toString())) {
            metEmailEditTask.error = Restring.getString(this, R.string.invalid_email)
            metEmailEditTask.requestFocus()

            return false
        } else if (metAddressEditTask.text.toString().isEmpty()) {
            metAddressEditTask.error = Restring.getString(this, R.string.required)
            metAddressEditTask.requestFocus()

            return false
        }

        return true
    }

    /**
     * The time picker opens only if the date picker is still shown.
     */
    override fun onDateSet(datePicker: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        setDateVariables(year, monthOfYear, dayOfMonth)
        if (datePicker!!.isShown)
            showTimePicker()
    }

    /**
     * Follows the device's 12/24-hour setting. It presets the last time for the active slot when
     * a time has been picked for it.
     */
    private fun showTimePicker() {
        val timePickerFragment = TimePickerFragment()
        timePickerFragment.setIs24Format(Dependencies.is24HourFormat(this))
        timePickerFragment.setListener(this)
        if (isStartDate) {
            if (hour >= 0 && minute >= 0) {
                timePickerFragment.setHour(hour)
                timePickerFragment.setMinute(minute)
            }
        } else {
            if (endHour >= 0 && endMinute >= 0) {
                timePickerFragment.setHour(endHour)
                timePickerFragment.setMinute(endMinute)
            }
        }
        timePickerFragment.show(supportFragmentManager, TAG)
    }

    private fun setDateVariables(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        if (isStartDate) {
            this.year = year
            this.month = monthOfYear
            this.day = dayOfMonth
        } else {
            this.endYear = year
            this.endMonth = monthOfYear
            this.endDay = dayOfMonth
        }

    }

    /**
     * Marks that a time was actually chosen, so isValidDateAndTime starts enforcing its rules. It
     * then stores the time and refreshes the field text.
     */
    override fun onTimeSet(timePicker: TimePicker?, hour: Int, minute: Int) {
        performValidation = true
        val cal = Calendar.getInstance()
        Log.i("Year", "==" + year + "===" + cal.get(Calendar.YEAR))
        Log.i("month", "==" + month + "===" + cal.get(Calendar.MONTH))
        Log.i("day", "==" + day + "===" + cal.get(Calendar.DATE))
        Log.i("hour", "==" + hour + "===" + cal.get(Calendar.HOUR))
        Log.i("minute", "==" + minute + "===" + cal.get(Calendar.MINUTE))

        setTimeVariables(hour, minute)
        setDateTimeText()
    }

    private fun setTimeVariables(hour: Int, minute: Int) {
        if (isStartDate) {
            this.hour = hour
            this.minute = minute
        } else {
            this.endHour = hour
            this.endMinute = minute
        }
    }


    /**
     * Combines the stored parts into "yyyy-MM-dd HH:mm:ss" text and writes it into currentTask,
     * the start as the pickup time and the end as the delivery time, so getCommonBuilder sends the
     * new value. Calendar.set with five arguments leaves the seconds untouched, so the text
     * carries the current second. The field displays the value in the user's date and time format.
     */
    private fun setDateTimeText() {
        val calendar = Calendar.getInstance()
        if (isStartDate) {
            calendar.set(year, month, day, hour, minute)
            startDate = DateUtils.getInstance().getFormattedDate(calendar.time, "yyyy-MM-dd HH:mm:ss")
            currentTask.jobPickupDatetime = startDate
            metStartTimeEditTask.setText(DateUtils.getInstance().parseDateAs(startDate, "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(this), mLocale))
        } else {
            calendar.set(endYear, endMonth, endDay, endHour, endMinute)
            endDate = DateUtils.getInstance().getFormattedDate(calendar.time, "yyyy-MM-dd HH:mm:ss")
            currentTask.setJobDeliveryDatetime(endDate)
            metEndTimeEditTask.setText(DateUtils.getInstance().parseDateAs(endDate, "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(this), mLocale))
        }
    }


    /**
     * Does nothing until a time has been picked. For appointments and workforce tasks, the end
     * must be in the future and after the start. With start 10:00 and end 09:00 the start is not
     * earlier, so the invalid-end message shows. With start 10:00 and end 11:00, both in the past,
     * the start is earlier, so the start-time message shows. Other types check only the slot
     * picked last against now.
     */
    private fun isValidDateAndTime(): Boolean {
        val startDateTime: Date = DateUtils.getInstance().getDate(startDate, this)
        val endDateTime: Date = DateUtils.getInstance().getDate(endDate, this)

        when {
            currentTask.taskType.value == Constants.TaskType.APPOINTMENT.value || currentTask.taskType.value == Constants.TaskType.MOBILE_WORKFORCE.value -> {
                // Appointment end date is always compared to current date
                if (performValidation && (endDateTime.before(Date()) || startDateTime.compareTo(endDateTime) >= 0)) {
                    if (startDateTime.compareTo(endDateTime) < 0) {
                        Utils.snackBar(this, Restring.getString(this, R.string.start_time_shuld_be), metStartTimeEditTask, 2)
                        return false
                    }
                    Utils.snackBar(this, Restring.getString(this, R.string.invalid_end_date), metStartTimeEditTask, 2)
                    return false
                }
            }
            else -> if (performValidation) {
                when {
                    isStartDate -> when {
                        startDateTime.before(Date()) -> {
                            Utils.snackBar(this, Restring.getString(this, R.string.pickup_time_should_be), metStartTimeEditTask, 2)
                            return false
                        }
                    }
                    endDateTime.before(Date()) -> {
                        Utils.snackBar(this, Restring.getString(this, R.string.delivery_time_should_be), metEndTimeEditTask, 2)
                        return false
                    }
                }
            }
        }
        return true

    }

    /**
     * Finds the barcode text view the current callback refers to. It looks inside a conditional
     * field's child item when both parent and child positions are set, and in the top-level list
     * otherwise. An out-of-range item index or a view of another type gives null.
     */
    private fun getCustomFieldBarcode(): CustomFieldTextView? {
        val customFields = currentTask.fields!!.custom_field
        if (customFields != null && customFields.isNotEmpty()) {
            val customFieldView = if (parentItemPosition != -1 && childItemPosition != -1) {
                val parentCustomField = currentTask.fields!!.custom_field[parentItemPosition]
                val item = parentCustomField.childItemList[childItemPosition]
                if (parentItemPosition < customFields.size && childItemPosition < parentCustomField.childItemList.size) {
                    if (customFieldImageViewPosition < item.items.size)
                        item.items[customFieldImageViewPosition].view
                    else null
                } else null
            } else {
                if (customFieldImageViewPosition < customFields.size) customFields[customFieldImageViewPosition].view
                else null
            }
            if (customFieldView is CustomFieldTextView) return customFieldView as CustomFieldTextView
        }
        return null
    }

    /**
     * Looks only in the top-level list at customFieldImageViewPosition and returns the view when
     * it is a checklist.
     */
    private fun getCustomFieldChecklist(): CustomFieldCheckList? {
        val customFields = currentTask.fields?.custom_field
        if (customFields != null && customFields.isNotEmpty()) {
            val customFieldView = if (customFieldImageViewPosition < customFields.size) customFields[customFieldImageViewPosition].view
            else null
            if (customFieldView is CustomFieldCheckList) return customFieldView as CustomFieldCheckList
        }
        return null
    }


    /**
     * Uses the same lookup as getCustomFieldBarcode, but returns the view only when it is an audio
     * field.
     */
    private fun getCustomFieldAudioView(): CustomFieldAudioView? {
        val customFields = currentTask.fields?.custom_field
        if (customFields != null && customFields.isNotEmpty()) {
            val customFieldView = if (parentItemPosition != -1 && childItemPosition != -1) {
                val parentCustomField = currentTask.fields!!.custom_field[parentItemPosition]
                val item = parentCustomField.childItemList[childItemPosition]
                if (parentItemPosition < customFields.size && childItemPosition < parentCustomField.childItemList.size) {
                    if (customFieldImageViewPosition < item.items.size)
                        item.items[customFieldImageViewPosition].view
                    else null
                } else null
            } else {
                if (customFieldImageViewPosition < customFields.size) customFields[customFieldImageViewPosition].view
                else null
            }
            if (customFieldView is CustomFieldAudioView) return customFieldView as CustomFieldAudioView
        }
        return null
    }

}
