/*
 * Shows freelancer tasks that can still be taken for one chosen day, and lets the user accept or
 * decline them, sort them and pick the day from a month grid. Every fetch goes through
 * apiGetFreelanceTaskForDate, which settles the day, labels it and hands the request to a closure
 * object along with this activity. Incoming lists pass through updateList, which sorts them by
 * time or distance when a saved Filters exists and then hands them to renderUI. renderUI fills one
 * reused FreelancerTaskAdapter or shows the empty-state frame. The filter panel tracks the chosen
 * sort only through which tick image is visible, and saveFilters turns that into a stored code.
 * The calendar keeps its own zero-based month and year fields and rebuilds a 42-cell grid on each
 * change.
 */
package com.obvalin.activities

import android.app.Activity
import android.view.View

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.obvalin.R
import com.obvalin.adapter.FreelancerTaskAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Acts as its own click listener, the calendar's date callback and the task adapter's
 * accept/decline callback, so all three kinds of event end up in the methods below.
 */
class FreeLancerTaskActivity : com.obvalin.structure.BaseActivity(),
    android.view.View.OnClickListener, com.obvalin.listener.CalenderListener, com.obvalin.listener.OnJobStatusChangedListener {
    private lateinit var rvAvailable: androidx.recyclerview.widget.RecyclerView
    /**
     * Holds the unsorted list for the current day; the push handler removes entries from it in
     * place, and any method that reads it needs it to have been assigned first.
     */
    internal lateinit var allAvailableTaskList: java.util.ArrayList<com.obvalin.model.FreeLancerTaskModel.FreelancerTask>
    /**
     * The day whose tasks are shown, kept in the form the fetch sends as job_date; null means
     * today.
     */
    internal var selectedDate: String? = null

    // for calender
    private var year: Int = 0
    /**
     * Zero-based like Calendar.MONTH, so Calendar.JANUARY is 0 and Calendar.DECEMBER is 11, and it
     * is used with year to build the grid.
     */
    private var month: Int = 0
    /**
     * One DateInfo per grid cell, rebuilt from scratch on every month change; it includes the
     * padding days from the months before and after.
     */
    private lateinit var dateInfoList: java.util.ArrayList<com.obvalin.model.DateInfo>
    private var calendarAdapter: com.obvalin.adapter.CalendarAdapter? = null
    private var freelancerTaskAdapter: com.obvalin.adapter.FreelancerTaskAdapter? = null
    /**
     * Toggled between VISIBLE and GONE only from the animation callbacks in
     * manageCalenderVisibility.
     */
    internal lateinit var layoutCalender: View
    /**
     * Set to the same day as selectedDate on every fetch; isDateSelected reads it to mark the
     * highlighted grid cell.
     */
    private var currentDate: String? = null
    /**
     * Null when no sort has been saved, which makes updateList skip sorting entirely.
     */
    private var filters: com.obvalin.model.Filters? = null

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_freelance_task)
        // Views are looked up first because every later step writes to them; the extras must be
        // read before the first fetch so that a passed-in selected_date is the day requested.
        initView()
        getBundleExtras()
        setString()
        setOnclickListener()
        initCalendar()
        // The first load shows the loading indicator; when no date came in the intent, the fetch
        // falls back to today.
        apiGetFreelanceTaskForDate(selectedDate, true)
    }

    /**
     * Reads an optional "selected_date" extra, then loads the stored sort choice and reflects it
     * in the filter panel and filter icon.
     */
    private fun getBundleExtras() {
        intent.extras?.let {
            selectedDate = it.getString("selected_date")
        }
        filters = com.obvalin.appdata.Dependencies.getFreeLanceFilters(this@FreeLancerTaskActivity)
        setSortingUI()
    }

    override fun onDateSelected(date: String) {
        // Parses the tapped date and reformats it as yyyy-MM-dd, the same shape the fetch sends.
        selectedDate = com.obvalin.utility.DateUtils.getInstance()
            .getFormattedDate(
                com.obvalin.utility.DateUtils.getInstance()
                    .getDate(date, this@FreeLancerTaskActivity), "yyyy-MM-dd"
            )
        // Closes the calendar through the close button's click path, so the same branch of onClick
        // runs as when the user taps it.
        findViewById<android.widget.LinearLayout>(R.id.llCloseCalender).performClick()
        apiGetFreelanceTaskForDate(selectedDate, true)
    }

    /**
     * Fills the header, today's day-of-month and the filter caption, using the configurable task
     * term from appManager.callTaskas.
     */
    private fun setString() {
        findViewById<android.widget.TextView>(R.id.tvFreeLancerHeader).text =
            Restring.getString(this, R.string.available) +
                    " " + Utils.toCamelCase(appManager.callTaskas(this))
        findViewById<android.widget.TextView>(R.id.tvTodayDate).text =
            com.obvalin.utility.DateUtils.getInstance()
                .getTodaysDate("dd", com.obvalin.appdata.Dependencies.getLocale(this))
        // The task term is upper-cased with the default locale here, while the header passes it
        // through Utils.toCamelCase.
        findViewById<android.widget.TextView>(R.id.tvFilterTaskBy).text =
            Restring.getString(this, R.string.filter_text) + " " + appManager.callTaskas(this).uppercase(Locale.getDefault()) + " " +
                    Restring.getString(this, R.string.by_text)
    }

    /**
     * Routes all twelve buttons to onClick; both swipe layouts, the list's and the empty-state's,
     * reload the same day without the loading indicator, because the swipe spinner already shows
     * progress.
     */
    private fun setOnclickListener() {
        com.obvalin.utility.Utils.setOnClickListener(
            this, findViewById(R.id.llBack), findViewById(R.id.llDate),
            findViewById(R.id.llCloseCalender),
            findViewById(R.id.btnNext),
            findViewById(R.id.btnPrevious),
            findViewById(R.id.llFilterIcon),
            findViewById(R.id.llCloseFilters),
            findViewById(R.id.rlSortingTime),
            findViewById(R.id.rlSortingDistance),
            findViewById(R.id.btnApplyFilter),
            findViewById(R.id.rlClearSorting),
            findViewById(R.id.llToday)
        )
        findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe_refresh_freelance)
            .setOnRefreshListener {
                apiGetFreelanceTaskForDate(selectedDate, false)
            }
        findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshNoTask)
            .setOnRefreshListener {
                apiGetFreelanceTaskForDate(selectedDate, false)
            }
    }

    private fun initView() {

        layoutCalender = findViewById(R.id.layout_calendar_view)
        rvAvailable = findViewById(R.id.rvAvailable)
        rvAvailable.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
        // Hidden at start; nothing else in this class makes it visible again.
        findViewById<android.widget.RelativeLayout>(R.id.rlCalenderButtons).visibility = View.GONE
    }

    /**
     * A null date means today. The date then becomes both currentDate and selectedDate, is shown
     * in the header and is sent with the access token as job_date. The asynchronous reply is
     * handled by FreeLancerTaskActivityApiGetFreelanceTaskForDateClosure, which is handed the
     * loading flag.
     */
    private fun apiGetFreelanceTaskForDate(date: String?, isShowLoading: Boolean) {
        var stCurrentDate = date
        // currentDate set here is overwritten a few lines below whatever the input.
        if (stCurrentDate == null) {
            currentDate = com.obvalin.utility.DateUtils.getInstance().todaysDate
        }
        if (stCurrentDate == null) {
            val dateTime = com.obvalin.utility.DateUtils.getInstance().todaysDate
            val mparts = dateTime.split(" ")
            // Keeps only the text before the first space of today's date-time string, so a value
            // shaped like "2024-03-05 10:20:00" becomes "2024-03-05".
            stCurrentDate = mparts.dropLastWhile { it.isEmpty() }.toTypedArray()[0]
        }
        currentDate = stCurrentDate
        selectedDate = stCurrentDate
        // setDateText appends " 00:00:00" to this value before parsing it, so it must be a bare
        // date.
        setDateText(stCurrentDate)

        val map =
            com.obvalin.retrofit2.CommonParams.Builder()
                .add("access_token", com.obvalin.appdata.Dependencies.getAccessToken(this))
                .add("job_date", selectedDate).build()
                .map

        com.obvalin.retrofit2.RestClient.getApiInterface(this)
            .getFreelancerJobForDate(map)
            .enqueue(
                FreeLancerTaskActivityApiGetFreelanceTaskForDateClosure(
                    this@FreeLancerTaskActivity, isShowLoading, this, isShowLoading, true
                )
            )
    }

    // push response management
    fun managePush(appNotification: com.obvalin.model.AppNotification) {
        // These branches touch views and the task list, so they are posted to the UI thread.
        runOnUiThread {
            // A flag of 25 triggers a full reload with loading shown. A push that names job ids
            // only removes the matching local task, with no network call, and any other push
            // reloads quietly.
            if (appNotification.flag == 25) {
                apiGetFreelanceTaskForDate(selectedDate, true)
            } else if (appNotification.job_ids != null && appNotification.job_ids.isNotEmpty()) {
                findAndDeleteTask(appNotification)
            } else {
                apiGetFreelanceTaskForDate(selectedDate, false)
            }
        }
    }

    /**
     * Compares only the first id in job_ids, as a string, against the job_id of the task's first
     * pickup or first delivery. Pickup-only tasks check their pickup, delivery-only tasks check
     * their delivery, and all other tasks check both.
     */
    private fun findAndDeleteTask(appNotification: com.obvalin.model.AppNotification) {
        val size = allAvailableTaskList.size
        // Walking backwards keeps removeAt from shifting the indices that are still to be visited.
        for (i in size - 1 downTo 0) {
            if (allAvailableTaskList[i].isPickUpOnly) {
                if (allAvailableTaskList[i].pickups[0].job_id == appNotification.job_ids[0]
                        .toString()
                ) {
                    allAvailableTaskList.removeAt(i)
                }
            } else if (allAvailableTaskList[i].isDeliveryOnly) {
                if (allAvailableTaskList[i].deliveries[0].job_id == appNotification.job_ids[0]
                        .toString()
                ) {
                    allAvailableTaskList.removeAt(i)
                }
            } else {
                if (allAvailableTaskList[i].pickups[0].job_id == appNotification.job_ids[0].toString()
                ) {
                    allAvailableTaskList.removeAt(i)
                } else if (allAvailableTaskList[i].deliveries[0].job_id == appNotification.job_ids[0].toString()
                ) {
                    allAvailableTaskList.removeAt(i)
                }
            }
            // Re-renders after each index is examined, so the list on screen goes through the
            // active sort once per task.
            updateList(allAvailableTaskList)
        }
    }

    /**
     * Accepting sends the ACCEPTED status with an empty reason and empty custom fields, the
     * device's current latitude and longitude, version v2 and freelancer_task = 1. position is
     * handed on to the reply closure.
     */
    private fun apiChangeJobStatus(task: com.obvalin.model.NewTask?, position: Int) {
        val map = com.obvalin.retrofit2.CommonParams.Builder()
            .add("access_token", com.obvalin.appdata.Dependencies.getAccessToken(this))
            .add("job_status", Constants.TaskStatus.ACCEPTED.value)
            .add("job_id", task?.job_id)
            .add("reason", "")
            .add("custom_fields", "")
            .add("lat", com.obvalin.location.LocationUtils.getLATITUDE(this))
            .add("version", "v2")
            .add("lng", com.obvalin.location.LocationUtils.getLONGITUDE(this))
            .add("freelancer_task", 1)
            .build().map
        val apiInterface =
            com.obvalin.retrofit2.RestClient.getApiInterface(this)
        apiInterface.changeJobStatus(map)
            .enqueue(
                FreeLancerTaskActivityApiChangeJobStatusClosure(
                    this@FreeLancerTaskActivity,
                    position, this, true, true
                )
            )
    }

    /**
     * The single entry point for showing a task list: with a saved Filters it goes through
     * filterTaskBySorting, otherwise it is rendered in the order it came.
     */
    internal fun updateList(filteredList: ArrayList<com.obvalin.model.FreeLancerTaskModel.FreelancerTask>) {
        if (filters != null) {
            filterTaskBySorting(filteredList)
        } else {
            renderUI(filteredList)
        }
    }

    /**
     * Declining sends the job id and its pickup_delivery_relationship to a separate endpoint;
     * position again goes to the reply closure.
     */
    private fun apiDeclineJob(task: com.obvalin.model.NewTask?, position: Int) {
        val map = com.obvalin.retrofit2.CommonParams.Builder()
            .add("access_token", com.obvalin.appdata.Dependencies.getAccessToken(this))
            .add("job_id", task?.job_id)
            .add("pickup_delivery_relationship", task?.pickup_delivery_relationship)
            .build().map
        val apiInterface =
            com.obvalin.retrofit2.RestClient.getApiInterface(this)
        apiInterface.declineFreelancerJob(map)
            .enqueue(FreeLancerTaskActivityApiDeclineJobClosure(this, position, this, true, true))
    }

    /**
     * Called by the task adapter; true accepts and false declines the same task at the same list
     * position.
     */
    override fun changeJobStatus(isAccept: Boolean, task: com.obvalin.model.NewTask?, position: Int) {
        if (isAccept) {
            apiChangeJobStatus(task, position)
        } else {
            apiDeclineJob(task, position)
        }
    }

    override fun updateCalender(dateTasks: com.obvalin.model.DateTasks) {}

    /**
     * Marks the grid cell that matches currentDate by comparing day, month and year against
     * Calendar fields, so DateItem months are matched on the zero-based Calendar.MONTH scale.
     */
    override fun isDateSelected(dateItem: com.obvalin.model.DateItem): Boolean {
        // currentDate is a bare date, so midnight is appended to make it a full date-time string
        // before parsing.
        val todaysDate =
            com.obvalin.utility.DateUtils.getInstance().getDate(currentDate + " 00:00:00", this)
        val cal = java.util.Calendar.getInstance()
        cal.time = todaysDate
        return dateItem.getDay() == cal.get(java.util.Calendar.DATE) && dateItem.getMonth() == cal.get(
            java.util.Calendar.MONTH
        ) && dateItem.getYear() == cal.get(java.util.Calendar.YEAR)
    }

    /**
     * Reports RESULT_OK to the caller whether or not anything changed, then leaves through
     * Transition.exit.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        com.obvalin.utility.Transition.exit(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            com.supervisorapp.agent.R.id.llBack -> onBackPressed()
            // The calendar only opens while the device is online; otherwise a snackbar explains
            // why and nothing else happens.
            com.supervisorapp.agent.R.id.llDate -> {
                if (!com.obvalin.utility.NetworkUtils.isDeviceOnline(this)) {
                    com.obvalin.utility.Utils.snackBar(
                        this,
                        Restring.getString(this, R.string.not_connected_to_internet_text), 0
                    )
                    return
                }
                manageCalenderVisibility(false)
            }
            com.supervisorapp.agent.R.id.llCloseCalender -> {
                // The grid is refreshed only when a different day than currentDate has been
                // picked.
                if (selectedDate != null && currentDate != selectedDate) {
                    calendarAdapter?.notifyDataSetChanged()
                }
                manageCalenderVisibility(true)
            }
            com.supervisorapp.agent.R.id.btnNext -> renderNextMonth()
            com.supervisorapp.agent.R.id.btnPrevious -> renderPreviousMonth()
            // The Apply button starts hidden; setFilterUI shows it as soon as a sort option is
            // tapped.
            com.supervisorapp.agent.R.id.llFilterIcon -> {
                showFiltersLayout(true)
                findViewById<android.widget.Button>(R.id.btnApplyFilter).visibility = View.GONE
            }
            // Closing without applying throws away unsaved taps by reloading the stored filters
            // and redrawing the ticks from them.
            com.supervisorapp.agent.R.id.llCloseFilters -> {
                filters = com.obvalin.appdata.Dependencies.getFreeLanceFilters(this)
                setSortingUI()
                showFiltersLayout(false)
            }
            // Hiding the distance tick first keeps at most one sort option checked; tapping time
            // again unchecks it, because the new state is the inverse of the tick's current
            // visibility.
            com.supervisorapp.agent.R.id.rlSortingTime -> {
                filters = com.obvalin.model.Filters()
                AppManager.getInstance().logFirebaseEvent("filter_sorting_time")
                findViewById<android.widget.ImageView>(R.id.imgTickDistance).visibility =
                    View.INVISIBLE
                setFilterUI(!isChecked(findViewById(R.id.imgSortingTime)),
                    findViewById(R.id.imgSortingTime),
                    findViewById(R.id.tvSortingTime), null
                )
                checkForClearSortingButton()
            }
            // Mirror of the time branch: it hides the time tick and toggles the distance tick.
            com.supervisorapp.agent.R.id.rlSortingDistance -> {
                filters = com.obvalin.model.Filters()
                AppManager.getInstance().logFirebaseEvent("filter_sorting_distance")
                findViewById<android.widget.ImageView>(R.id.imgSortingTime).visibility =
                    View.INVISIBLE
                setFilterUI(!isChecked(findViewById(R.id.imgTickDistance)),
                    findViewById(R.id.imgTickDistance),
                    findViewById(R.id.tvSortingDistance), null
                )
                checkForClearSortingButton()

            }
            // Saves whichever tick is visible, then re-sorts the current day's list; an empty list
            // is created when no fetch has filled it yet, so updateList can still run.
            com.supervisorapp.agent.R.id.btnApplyFilter -> {
                saveFilters()
                showFiltersLayout(false)
                if (!::allAvailableTaskList.isInitialized) {
                    allAvailableTaskList = java.util.ArrayList()
                }
                updateList(allAvailableTaskList)
            }
            // Resets the stored sort to DEFAULT, redraws the ticks and saves;
            // setApplyButtonVisibility then hides Apply if no clear row is left showing.
            com.supervisorapp.agent.R.id.rlClearSorting -> {
                findViewById<android.widget.RelativeLayout>(R.id.rlClearSorting).visibility = View.GONE
                if (filters != null) {
                    filters!!.taskSorting = com.obvalin.appdata.Constants.TaskSortingFilter.DEFAULT.code
                    setSortingUI()
                    saveFilters()
                }
                setApplyButtonVisibility()
            }
            // Closes the calendar and fetches with a null date, which the fetch treats as today.
            com.supervisorapp.agent.R.id.llToday -> {
                manageCalenderVisibility(true)
                apiGetFreelanceTaskForDate(null, true)
                calendarAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Apply is hidden only when all four clear rows (keyword, status, sorting, template) are gone;
     * it is never shown from here.
     */
    private fun setApplyButtonVisibility() {
        val isClear: Boolean = findViewById<android.widget.RelativeLayout>(R.id.rlClearKeyword).visibility == View.GONE &&
                findViewById<android.widget.RelativeLayout>(R.id.rlClearStatus).visibility == View.GONE &&
                findViewById<android.widget.RelativeLayout>(R.id.rlClearSorting).visibility == View.GONE &&
                findViewById<android.widget.RelativeLayout>(R.id.rlClearTemplate).visibility == View.GONE

        if (isClear) {
            findViewById<android.widget.Button>(R.id.btnApplyFilter).visibility = View.GONE
        }
    }

    /**
     * Redraws the two sort ticks, the clear-sorting row and the filter icon from the stored code.
     * TIME and DISTANCE each check one tick and show the clear row, while DEFAULT and a null
     * filters clear both. Any other code leaves the views as they are.
     */
    private fun setSortingUI() {

        if (filters != null) {
            val freelanceArrayOfFilter = com.obvalin.appdata.Constants.TaskSortingFilter.getTaskFilterByCode(filters!!.taskSorting)
            when (freelanceArrayOfFilter) {
                com.obvalin.appdata.Constants.TaskSortingFilter.TIME -> {
                    setFilterUI(false, findViewById(R.id.imgTickDistance),
                        findViewById(R.id.tvSortingDistance), null)
                    setFilterUI(true, findViewById(R.id.imgSortingTime),
                        findViewById(R.id.tvSortingTime), null)
                    findViewById<android.widget.RelativeLayout>(R.id.rlClearSorting).visibility = View.VISIBLE
                    toggleFilter(true)
                }
                com.obvalin.appdata.Constants.TaskSortingFilter.DISTANCE -> {
                    setFilterUI(true, findViewById(R.id.imgTickDistance),
                        findViewById(R.id.tvSortingDistance), null)
                    setFilterUI(false, findViewById(R.id.imgSortingTime),
                        findViewById(R.id.tvSortingTime), null)
                    findViewById<android.widget.RelativeLayout>(R.id.rlClearSorting).visibility = View.VISIBLE
                    toggleFilter(true)
                }
                com.obvalin.appdata.Constants.TaskSortingFilter.DEFAULT -> {
                    setFilterUI(false, findViewById(R.id.imgTickDistance),
                        findViewById(R.id.tvSortingDistance), null)
                    setFilterUI(false, findViewById(R.id.imgSortingTime),
                        findViewById(R.id.tvSortingTime), null)
                    findViewById<android.widget.RelativeLayout>(R.id.rlClearSorting).visibility = View.GONE
                    toggleFilter(false)
                }
                else -> {
                }
            }

        } else {
            // Each setFilterUI call also makes the Apply button visible, even when it is only
            // unchecking options here.
            setFilterUI(false, findViewById(R.id.imgTickDistance),
                findViewById(R.id.tvSortingDistance), null)
            setFilterUI(false, findViewById(R.id.imgSortingTime),
                findViewById(R.id.tvSortingTime), null)
            findViewById<android.widget.RelativeLayout>(R.id.rlClearSorting).visibility = View.GONE
            toggleFilter(false)
        }
    }

    /**
     * The clear-sorting row is visible exactly when either tick image is visible.
     */
    private fun checkForClearSortingButton() {
        val isEnable: Boolean = isChecked(findViewById(R.id.imgTickDistance)) ||
                isChecked(findViewById(R.id.imgSortingTime))

        findViewById<android.widget.RelativeLayout>(R.id.rlClearSorting).visibility = if (isEnable) View.VISIBLE else View.GONE
    }

    /**
     * Selection is shown by tick visibility and a semi-bold text style; unselected options get an
     * invisible tick and a light style. Other methods read the tick visibility back as the checked
     * state.
     */
    private fun setFilterUI(isSelect: Boolean, imgTick: android.widget.ImageView, tvStatus: android.widget.TextView, tvCount: android.widget.TextView?) {
        imgTick.visibility = if (isSelect) View.VISIBLE else View.INVISIBLE
        androidx.core.widget.TextViewCompat.setTextAppearance(tvStatus,
            if (isSelect) R.style.CustomTextAppearance_SemiBold else R.style.CustomTextAppearance_Light)
        tvCount?.let {
            androidx.core.widget.TextViewCompat.setTextAppearance(it,
                if (isSelect) R.style.CustomTextAppearance_SemiBold else R.style.CustomTextAppearance_Light)
        }
        findViewById<android.widget.Button>(R.id.btnApplyFilter).visibility = View.VISIBLE
    }

    /**
     * Works on a copy for TIME and DISTANCE, so the caller's list, often allAvailableTaskList,
     * keeps its fetched order. With one task or none, the copy is rendered unsorted.
     */
    private fun filterTaskBySorting(taskToBeSorted: java.util.ArrayList<com.obvalin.model.FreeLancerTaskModel.FreelancerTask>) {

        when (com.obvalin.appdata.Constants.TaskSortingFilter.getTaskFilterByCode(filters!!.taskSorting)) {
            com.obvalin.appdata.Constants.TaskSortingFilter.TIME -> {
                val newTasksList = java.util.ArrayList<com.obvalin.model.FreeLancerTaskModel.FreelancerTask>()
                newTasksList.addAll(taskToBeSorted)
                if (taskToBeSorted.size > 1) {
                    sortTasksAccordingToTime(newTasksList)
                } else {
                    renderUI(newTasksList)
                }
                toggleFilter(true)
                return
            }

            com.obvalin.appdata.Constants.TaskSortingFilter.DISTANCE -> {
                val newTasksList = java.util.ArrayList<com.obvalin.model.FreeLancerTaskModel.FreelancerTask>()
                newTasksList.addAll(taskToBeSorted)
                if (taskToBeSorted.size > 1) {
                    sortTasksAccordingToDistance(newTasksList)
                } else {
                    renderUI(newTasksList)
                }
                toggleFilter(true)
                return
            }

            com.obvalin.appdata.Constants.TaskSortingFilter.DEFAULT -> {
                toggleFilter(false)
                renderUI(taskToBeSorted)
                return
            }
        }
        // Reached only for a code that is none of TIME, DISTANCE or DEFAULT; such lists are
        // rendered unsorted.
        toggleFilter(false)
        renderUI(taskToBeSorted)
    }

    /**
     * An empty list swaps the list for the empty-state frame; a non-empty list swaps it back and
     * either reuses the existing adapter or creates and attaches it once.
     */
    private fun renderUI(timeSortedTasksList: java.util.ArrayList<com.obvalin.model.FreeLancerTaskModel.FreelancerTask>) {
        if (Utils.isEmpty(timeSortedTasksList)) {
            // The pulse plays only when the frame turns visible, so several empty results in a row
            // animate once.
            if (findViewById<android.widget.FrameLayout>(R.id.frameNoTask).visibility != View.VISIBLE) {
                findViewById<android.widget.FrameLayout>(R.id.frameNoTask).visibility = View.VISIBLE
                YoYo.with(Techniques.Pulse).duration(300).playOn(findViewById(R.id.frameNoTask))
            }
            rvAvailable.visibility = View.GONE
        } else {
            findViewById<android.widget.FrameLayout>(R.id.frameNoTask).visibility = View.GONE
            rvAvailable.visibility = View.VISIBLE
            if (freelancerTaskAdapter != null) {
                freelancerTaskAdapter!!.updateList(timeSortedTasksList)
            } else {
                freelancerTaskAdapter =
                    FreelancerTaskAdapter(this@FreeLancerTaskActivity, this, timeSortedTasksList)
                rvAvailable.adapter = freelancerTaskAdapter
            }
        }
    }

    /**
     * Sorts in place by the stored time, then renders. Pickup-only and pickup-with-delivery tasks
     * use the first pickup's time, and delivery-only tasks use the first delivery's time.
     */
    private fun sortTasksAccordingToTime(
        freelancerTaskList: java.util.ArrayList<com.obvalin.model.FreeLancerTaskModel.FreelancerTask>,
    ) {
        for (i in freelancerTaskList.indices) {
            freelancerTaskList[i].setTimeForSorting(
                if (freelancerTaskList[i].isPickUpOnly) {
                    freelancerTaskList[i].pickups[0].job_pickup_datetime
                } else if (freelancerTaskList[i].isDeliveryOnly) {
                    freelancerTaskList[i].deliveries[0].job_delivery_datetime
                } else {
                    freelancerTaskList[i].pickups[0].job_pickup_datetime
                }
            )
        }
        // Parses with the configured date-and-time pattern in Locale.ENGLISH, so month and day
        // names in the stored times are read as English whatever the device language.
        val simpleDateFormat = java.text.SimpleDateFormat(
            com.obvalin.appdata.Dependencies.getDateAndTimeFormat(this@FreeLancerTaskActivity),
            Locale.ENGLISH
        )
        java.util.Collections.sort(freelancerTaskList, object :
            java.util.Comparator<com.obvalin.model.FreeLancerTaskModel.FreelancerTask> {
            override fun compare(
                o1: com.obvalin.model.FreeLancerTaskModel.FreelancerTask,
                o2: com.obvalin.model.FreeLancerTaskModel.FreelancerTask,
            ): Int {
                try {
                    return simpleDateFormat.parse(o1.getTimeForSorting(this@FreeLancerTaskActivity))
                        .compareTo(simpleDateFormat.parse(o2.getTimeForSorting(this@FreeLancerTaskActivity)))
                } catch (e: java.text.ParseException) {
                    e.printStackTrace()
                    // A time that cannot be parsed makes the pair compare as equal;
                    // Collections.sort is stable, so such tasks keep their relative order.
                    return 0
                }
            }
        })
        renderUI(freelancerTaskList)

    }

    /**
     * Gives each task a location: the first pickup for pickup-only and pickup-with-delivery tasks,
     * the first delivery for delivery-only tasks, and null otherwise. It then builds a new list by
     * repeated nearest-first selection from the last known user location.
     */
    private fun sortTasksAccordingToDistance(freelanceTask: java.util.ArrayList<com.obvalin.model.FreeLancerTaskModel.FreelancerTask>,
    ) {
        for (i in freelanceTask.indices) {
            freelanceTask[i].distanceOfTaskFromUser =
                if (freelanceTask[i].isPickUpOnly) {
                    freelanceTask[i].pickups[0].latLng
                } else if (freelanceTask[i].isDeliveryOnly) {
                    freelanceTask[i].deliveries[0].latLng
                } else if (freelanceTask[i].isPickupAndDelivery) {
                    freelanceTask[i].pickups[0].latLng
                } else {
                    null
                }
        }


        // Selection removes tasks from a copy, so the caller's list keeps all its entries.
        val taskToBeSort = java.util.ArrayList<com.obvalin.model.FreeLancerTaskModel.FreelancerTask>()
        taskToBeSort.addAll(freelanceTask)
        val sortedTasksList = java.util.ArrayList<com.obvalin.model.FreeLancerTaskModel.FreelancerTask>()
        val userLatLng = com.obvalin.location.LocationUtils.getLastLocation(this)
        var i = taskToBeSort.size
        // picks the nearest remaining task on every pass; the size is refreshed before the pass
        while (i > 1) {
            var selectedTask: com.obvalin.model.FreeLancerTaskModel.FreelancerTask? = null
            i = taskToBeSort.size
            // -1 marks that no distance has been seen yet in this pass; distances are truncated to
            // whole metres.
            var distance = -1
            for (j in taskToBeSort.indices) {
                val task = taskToBeSort[j]
                val distanceBetweenTaskAndUser =
                    userLatLng.distanceTo(com.obvalin.location.LocationUtils.toLocation(task.distanceOfTaskFromUser)).toInt()
                // With <=, the last of several equally distant tasks wins. For example, tasks at
                // 120 m, 80 m and 80 m yield the third task first, then the second, then the
                // first.
                if (distance == -1 || distanceBetweenTaskAndUser <= distance) {
                    distance = distanceBetweenTaskAndUser
                    selectedTask = task
                }
            }
            if (selectedTask != null) sortedTasksList.add(selectedTask)

            selectedTask?.let { taskToBeSort.remove(it) }
        }
        renderUI(sortedTasksList)

    }

    /**
     * Switches the filter icon, the empty-state image, its title and its message between the
     * filtered and unfiltered wording, so an empty list under a sort reads as "no results" rather
     * than "all clear".
     */
    private fun toggleFilter(isFilterApplied: Boolean) {
        findViewById<android.widget.ImageView>(R.id.imgFilterIcon).setImageResource(
            if (isFilterApplied) R.drawable.filter_applied_white else R.drawable.ic_combined_shape
        )
        findViewById<android.widget.ImageView>(R.id.imgSunFace).setBackgroundResource(if (isFilterApplied) R.drawable.ic_sad_face else R.drawable.ic_sun)
        findViewById<android.widget.TextView>(R.id.tvAllClear).text = Restring.getString(this, if (isFilterApplied) R.string.no_result_found else R.string.all_clear)

        // In English the message is assembled from the lower-cased task term plus a plural suffix;
        // other languages use one fixed translated string.
        val bindTask = if (isFilterApplied) {
            if (appManager.isEnglishLanguage(this))
                Restring.getString(this, R.string.looks_like_there_are_no) + " " + appManager.callTaskas(this).lowercase(Locale.getDefault()) + Restring.getString(this, R.string.s_word).lowercase(Locale.getDefault()) + " " +
                        Restring.getString(this, R.string.for_the_filters_applied)
            else
                Restring.getString(this, R.string.no_task_after_filter)

        } else {
            if (appManager.isEnglishLanguage(this)) Restring.getString(this, R.string.looks_like_you_have_no) + " " + appManager.callTaskas(this).lowercase(Locale.getDefault()) + Restring.getString(this, R.string.s_word).lowercase(Locale.getDefault()) +
                    " " + Restring.getString(this, R.string.for_this_day)
            else
                Restring.getString(this, R.string.no_task_message)

        }
        findViewById<android.widget.TextView>(R.id.tvNoTaskMessage).text = bindTask
    }

    /**
     * When opening, the panel is first narrowed to the sorting section by hiding the status,
     * template and search sections and turning their arrows. The panel is shown at the start of
     * the drop-in animation and hidden only at the end of the slide-out, so the slide stays
     * visible.
     */
    private fun showFiltersLayout(isShow: Boolean) {
        if (isShow) {
            findViewById<android.widget.LinearLayout>(R.id.llStatusBar).visibility = View.GONE
            findViewById<android.widget.RelativeLayout>(R.id.rlStatusArrow).rotation = 180f
            findViewById<View>(R.id.vSorting).visibility = View.VISIBLE
            findViewById<android.widget.RelativeLayout>(R.id.rlSortingArrow).rotation = 180f
            findViewById<View>(R.id.vStatus).visibility = View.GONE
            findViewById<android.widget.LinearLayout>(R.id.llTemplateParent).visibility = View.GONE
            findViewById<android.widget.RelativeLayout>(R.id.rlTemplateArrow).rotation = 180f
            findViewById<android.widget.LinearLayout>(R.id.llSearchFilter).visibility = View.GONE
            findViewById<android.widget.LinearLayout>(R.id.llTemplateHeader).visibility = View.GONE
        }

        YoYo.with(if (isShow) Techniques.BounceInDown else Techniques.SlideOutUp).duration(600).withListener(object : android.animation.Animator.AnimatorListener {
            override fun onAnimationStart(animation: android.animation.Animator) {
                if (isShow) findViewById<View>(R.id.vFreelancerFilter).visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: android.animation.Animator) {
                if (!isShow) findViewById<View>(R.id.vFreelancerFilter).visibility = View.GONE
            }

            override fun onAnimationCancel(animation: android.animation.Animator) {

            }

            override fun onAnimationRepeat(animation: android.animation.Animator) {}
        }).playOn(
            findViewById(R.id.vFreelancerFilter)
        )
    }

    /**
     * Creates Filters when none exists. Distance wins if both ticks were somehow visible, and with
     * neither tick visible the previous code is kept. The result is then stored.
     */
    private fun saveFilters() {
        if (filters == null) {
            filters = com.obvalin.model.Filters()
        }
        if (isChecked(findViewById(R.id.imgTickDistance))) {
            filters?.taskSorting = com.obvalin.appdata.Constants.TaskSortingFilter.DISTANCE.code
        } else if (isChecked(findViewById(R.id.imgSortingTime))) {
            filters?.taskSorting = com.obvalin.appdata.Constants.TaskSortingFilter.TIME.code
        }
        com.obvalin.appdata.Dependencies.saveFreelanceFilters(this, filters)
    }

    /**
     * Tick visibility is the only record of which sort option is chosen.
     */
    private fun isChecked(imgTickAssign: android.widget.ImageView): Boolean {
        return imgTickAssign.visibility == View.VISIBLE
    }

    /**
     * false opens the calendar and true closes it. Opening rebuilds the grid before the drop
     * animation, and closing sets the views to GONE only after the slide-out ends, with the
     * overlay fading alongside.
     */
    private fun manageCalenderVisibility(isCalenderVisible: Boolean) {
        if (!isCalenderVisible) {
            renderAndFetch()
            YoYo.with(Techniques.BounceInDown).duration(500).withListener(object : android.animation.Animator.AnimatorListener {
                override fun onAnimationStart(animation: android.animation.Animator) {
                    layoutCalender.visibility = View.VISIBLE
                    findViewById<android.widget.ImageView>(R.id.ivCalendarOverlay).visibility = View.VISIBLE
                    YoYo.with(Techniques.FadeIn).duration(550).playOn(findViewById(R.id.ivCalendarOverlay))
                }

                override fun onAnimationEnd(animation: android.animation.Animator) {
                    AppManager.getInstance().logFirebaseEvent("open_calendar")
                }

                override fun onAnimationCancel(animation: android.animation.Animator) {
                }

                override fun onAnimationRepeat(animation: android.animation.Animator) {}
            }).playOn(
                layoutCalender
            )
        } else {

            YoYo.with(Techniques.SlideOutUp).duration(300).withListener(object : android.animation.Animator.AnimatorListener {
                override fun onAnimationStart(animation: android.animation.Animator) {
                    YoYo.with(Techniques.FadeOut).duration(350).playOn(findViewById(R.id.ivCalendarOverlay))
                }

                override fun onAnimationEnd(animation: android.animation.Animator) {
                    layoutCalender.visibility = View.GONE
                    findViewById<android.widget.ImageView>(R.id.ivCalendarOverlay).visibility = View.GONE
                    AppManager.getInstance().logFirebaseEvent("close_calendar")
                }

                override fun onAnimationCancel(animation: android.animation.Animator) {
                }

                override fun onAnimationRepeat(animation: android.animation.Animator) {}
            }).playOn(
                layoutCalender
            )
        }
    }

    /**
     * Shared by every month change: updates the title, resets both counters to "0" and rebuilds
     * the grid.
     */
    private fun renderAndFetch() {
        setMonthYear()
        findViewById<android.widget.TextView>(R.id.tvPendingTasksValue).text = "0"
        findViewById<android.widget.TextView>(R.id.tvTotalTasksValue).text = "0"
        renderMonthOnCalendar()

    }

    /**
     * Formats the first day of the shown month, for example month 2 and year 2024 as "March 2024"
     * in an English locale.
     */
    private fun setMonthYear() {
        val date =
            java.util.GregorianCalendar(year, month, 1).time
        val monthName =
            java.text.SimpleDateFormat("MMMM yyyy", java.util.Locale.getDefault()).format(date)
        findViewById<android.widget.TextView>(R.id.tvMonthYear).text = monthName
    }

    /**
     * The month title also sends its clicks to onClick, which has no branch for it.
     */
    private fun initCalendar() {
        findViewById<android.widget.TextView>(R.id.tvMonthYear).setOnClickListener(this)
        renderCurrentMonth()
    }

    private fun renderCurrentMonth() {
        val getMonth =
            com.obvalin.utility.DateUtils.getInstance().currentMonth
        val getYear = com.obvalin.utility.DateUtils.getInstance().currentYear
        // Both fields start at 0, so the first call from initCalendar always renders; later calls
        // redraw only when the current month differs from the one shown.
        if (month != getMonth || year != getYear) {
            month = getMonth
            year = getYear
            renderAndFetch()
        }
    }

    private fun renderNextMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month")
        // Rolls over the year, for example December 2024 becomes January 2025; renderPreviousMonth
        // mirrors this.
        if (month == Calendar.DECEMBER) {
            month = Calendar.JANUARY
            year += 1
        } else {
            month += 1
        }
        renderAndFetch()
    }

    private fun renderPreviousMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month")
        if (month == Calendar.JANUARY) {
            month = Calendar.DECEMBER
            year -= 1
        } else {
            month -= 1
        }
        renderAndFetch()
    }

    /**
     * Lays out the month in a 7-column grid: the month's own days, then leading padding days from
     * the previous month, then trailing days numbered from 1 until there are 42 cells. Padding
     * cells are flagged as extra.
     */
    private fun renderMonthOnCalendar() {
        dateInfoList = java.util.ArrayList()
        val itemList = com.obvalin.utility.DateUtils.getInstance().getAllDatesInMonth(month, year)
        val firstDateInMonthItem = itemList[0]
        val year1 = firstDateInMonthItem.getYear()
        val month1 = firstDateInMonthItem.getMonth()
        val day = firstDateInMonthItem.getDay()

        val cal = GregorianCalendar(year1, month1, day)
        // Treated as the 1-based weekday position of the first day: a value of 4 means three
        // padding cells come before it.
        val mapping = DateUtils.getInstance().get(cal, Calendar.DAY_OF_WEEK)
        // The previous month's length gives the leading padding numbers; for January it is
        // December of the year before.
        val maxNumber =
            if (month == Calendar.JANUARY) DateUtils.getInstance()
                .getDaysCount(Calendar.DECEMBER, year - 1) else DateUtils.getInstance()
                .getDaysCount(month - 1, year)
        for (i in itemList.indices) {
            val dateInfo = com.obvalin.model.DateInfo()
            dateInfo.dateItem = itemList[i]
            dateInfoList.add(dateInfo)
        }

        for (i in 1 until mapping) {
            val dateInfo = com.obvalin.model.DateInfo()
            dateInfo.dateItem = com.obvalin.model.DateItem.create(maxNumber - (i - 1))
            dateInfo.setIsExtra(true)
            // Each padding day is inserted at the front, counting down from the last day, so the
            // row ends in ascending order. With a 30-day previous month and three padding cells it
            // reads 28, 29, 30.
            dateInfoList.add(0, dateInfo)
        }

        // fill the grid up to six weeks with days of the next month
        val remaining = 42 - dateInfoList.size
        // With three leading cells and a 31-day month there are 34 cells, so 8 trailing days
        // numbered 1 to 8 are added.
        for (i in 1..remaining) {
            val dateInfo = com.obvalin.model.DateInfo()
            dateInfo.dateItem = com.obvalin.model.DateItem.create(i)
            dateInfo.setIsExtra(true)
            dateInfoList.add(dateInfo)
            itemList.add(com.obvalin.model.DateItem.create(i))
        }

        invokeAdapter()
    }

    /**
     * A new adapter is built for every month, so earlier references to calendarAdapter see the old
     * grid only until this runs.
     */
    private fun invokeAdapter() {
        calendarAdapter =
            com.obvalin.adapter.CalendarAdapter(
                this@FreeLancerTaskActivity,
                dateInfoList
            )
        findViewById<com.obvalin.plugin.MyGridView>(R.id.gvCalendar).adapter = calendarAdapter
    }

    private fun setDateText(date: String) {

        // Shows the day as month name and day number in the configured locale; the time part is
        // added only so that the parser accepts the string.
        val dateFormat =
            com.obvalin.utility.DateUtils.getInstance()
                .parseDateAs(
                    "$date 00:00:00",
                    "MMMM dd",
                    com.obvalin.appdata.Dependencies.getLocale(this),
                    this
                )
        findViewById<android.widget.TextView>(R.id.tvDate).text = dateFormat
    }


}
