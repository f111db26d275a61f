/*
 * Binds a list of newly offered tasks into a RecyclerView, using either a full task card or a
 * plain section header for each item. Each bind fills the card from the NewTask, then lays out its
 * dot, separator and buttons from its linking status. It may also start a countdown and show the
 * distance from the device's last known location. Accept and decline taps send a status change
 * through changeTaskStatus, which asks NewTaskActivity to reload. Running timers are collected in
 * timerList, so refreshDataAdapterSet can cancel them all before it swaps in new data.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.R;
import com.obvalin.activities.NewTaskActivity;
import com.obvalin.activities.RelatedTaskActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Constants.TASK_LINKING_STATUS;
import com.obvalin.appdata.Constants.TaskType;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.dialog.TextInputDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.NewTask;
import com.obvalin.model.NewTaskData;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;

public class NewTasksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder; any other
     * value than NORMAL_TASK inflates a header.
     */
    private final int NORMAL_TASK = 0;
    private final int DUMMY_TASK = 1;
    private final String TAG = NewTasksAdapter.class.getName();
    private Activity activity;
    private Context context;
    /**
     * Backing list, indexed directly by adapter position; it is replaced wholesale by
     * refreshDataAdapterSet rather than edited in place.
     */
    private ArrayList<NewTask> tasksList;
    /**
     * Scratch builder shared across binds and rebuilt for every key-value row, so it holds no
     * state between calls.
     */
    private SpannableStringBuilder spannableString;

    /**
     * Every CountDownTimer started by setTimer, kept so clearCounterTimers can cancel timers that
     * still refer to old holders.
     */
    private ArrayList<CountDownTimer> timerList;
    /**
     * Grouped tasks, one inner list per linked group, searched by getParentTaskList to decide
     * whether a distance is shown.
     */
    private NewTaskData newTaskData;
    /**
     * Read once at construction; a change in the fleet's setting takes effect only in a new
     * adapter.
     */
    private boolean isTaskView;

    /**
     * The activity serves as both the Context and the Activity; later casts to NewTaskActivity in
     * timer and network callbacks assume it is one.
     */
    public NewTasksAdapter(Activity activity, ArrayList<NewTask> tasksList, NewTaskData newTaskData) {
        this.context = activity;
        this.activity = activity;
        this.tasksList = tasksList;
        this.newTaskData = newTaskData;
        timerList = new ArrayList<>();
        isTaskView = AppManager.getInstance().getFleetInfo().isTaskView();
    }

    /**
     * Caches the child views of the task card layout once, so binding avoids repeated findViewById
     * lookups.
     */
    class NewTaskViewHolder extends RecyclerView.ViewHolder {
        TextView tvTaskTimeAndType, tvTaskAddress,tvTimerText, tvAccept,tvDecline,tvtaskDistance;
        View taskView,vVerticalSeparator,rlTask,vKeyValueLine,vBottomLine;
        ImageView imgDot;
        LinearLayout llBottomButtons,llAccept,llDecline,llKeyValue;
        RelativeLayout rlRoot;
        /**
         * The timer last started for this holder; a recycled holder keeps its reference until
         * setTimer replaces it.
         */
        CountDownTimer cdTimer;

        NewTaskViewHolder(View itemView) {
            super(itemView);
            taskView = itemView;
            tvTaskTimeAndType = itemView.findViewById(R.id.tvTimeAndType);
            tvTaskAddress = itemView.findViewById(R.id.tvAddress);
            vVerticalSeparator = itemView.findViewById(R.id.vSeparator);
            imgDot = itemView.findViewById(R.id.imgDotPickup);
            rlTask = itemView.findViewById(R.id.rlTask);
            llBottomButtons=itemView.findViewById(R.id.llBottomButtons);
            tvTimerText=itemView.findViewById(R.id.tvTimer);
            llAccept=itemView.findViewById(R.id.llAccept);
            llDecline=itemView.findViewById(R.id.llDecline);
            rlRoot=itemView.findViewById(R.id.rlRoot);
            tvAccept=itemView.findViewById(R.id.tvAccept);
            llKeyValue=itemView.findViewById(R.id.llKeyValue);
            tvDecline=itemView.findViewById(R.id.tvDeclineLabel);
            vBottomLine=itemView.findViewById(R.id.vBottomLine);
            tvtaskDistance=itemView.findViewById(R.id.tvtaskDistance);
            vKeyValueLine=itemView.findViewById(R.id.vKeyValueLine);
        }
    }

    /**
     * Header row that shows one of two section labels, depending on where it sits in the list.
     */
    class ListTitleViewHolder extends RecyclerView.ViewHolder {
        private TextView tvListTitle;

        ListTitleViewHolder(View itemView) {
            super(itemView);
            tvListTitle = itemView.findViewById(R.id.tvJustNow);
        }
    }

    @Override
    public int getItemCount() {
        return tasksList.size();
    }

    /**
     * Any view type other than NORMAL_TASK inflates the header layout, which pairs with
     * getItemViewType marking dummy tasks.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == NORMAL_TASK) {
            return new NewTaskViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_new_task_item, parent, false));
        } else {
            ListTitleViewHolder listTitleViewHolder = new ListTitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_header_item_list, parent, false));
            return listTitleViewHolder;
        }
    }

    /**
     * Both view types read the task at this position, and only NewTaskViewHolder gets the full
     * card, layout and listeners.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        final NewTask newTask = tasksList.get(position);
        if (holder instanceof NewTaskViewHolder) {
            final NewTaskViewHolder viewHolder = (NewTaskViewHolder) holder;
            // Negative 20dp top margin, used for middle and last linked tasks so their card tucks
            // up under the one above.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, -Utils.dpToPx(context, 20), 0, 0);
            // Positive 9dp top margin for a standalone or first task, which begins a new visual
            // group.
            LinearLayout.LayoutParams vesselayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            vesselayout.setMargins(0, Utils.dpToPx(context, 9), 0, 0);
            // Key-value rows are built fresh each bind, so the container is emptied first or a
            // recycled holder would pile up old rows.
            viewHolder.llKeyValue.removeAllViews();

            TaskType taskType = newTask.getTaskType();
            String m = newTask.getM();
            if (Utils.hasData(m)) {
                String[] mValues = m.split("\\|");
                // The string is read as label|value pairs, so an odd count is skipped whole. For
                // example "Size|L|t_d|Fragile" gives two rows: "Size: L" and a description row
                // with "Fragile".
                if (mValues.length % 2 == 0) {
                    for (int i = 0; i < mValues.length; i++) {
                        TextView textView = new TextView(context);
                        // The key t_d is swapped for the localized description label; every other
                        // key is shown as given.
                        if (mValues[i].equals("t_d")) {
                            spannableString = new SpannableStringBuilder(context.getString(R.string.description) + ": ");
                        } else
                            spannableString = new SpannableStringBuilder(mValues[i] + ": ");
                        // The bold span ends at length minus one, so it covers the label and colon
                        // but not the trailing space.
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, (spannableString.length()) - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        textView.setText(spannableString);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            textView.setTextAppearance(R.style.CustomTextAppearance_Bold);
                        // Appends the paired value after the bold label; the ++i below then skips
                        // past it to the next label.
                        textView.append(mValues[i + 1]);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        ++i;
                        viewHolder.llKeyValue.addView(textView);
                    }
                }
            }
            // Taxi tasks show only their type text; deliveries and pickups show time plus type;
            // all other types show time only.
            if (newTask.isTaxiTask()) {
                viewHolder.tvTaskTimeAndType.setText(newTask.getTaskTypeText(activity));
            } else if (taskType == TaskType.DELIVERY || taskType == TaskType.PICK_UP) {
                viewHolder.tvTaskTimeAndType.setText(newTask.getTimeAndDateOfTask(activity) + " - " + newTask.getTaskTypeText(activity));
            } else {
                viewHolder.tvTaskTimeAndType.setText(newTask.getTimeAndDateOfTask(activity));
            }
            // Newlines are removed from the address so it stays on one line after the optional
            // customer name prefix.
            if (!newTask.getCustomerName().isEmpty()) {
                viewHolder.tvTaskAddress.setText(newTask.getCustomerName() + ", " + newTask.getJobAddress().replaceAll("\\n", ""));
            } else {
                viewHolder.tvTaskAddress.setText(newTask.getJobAddress().replaceAll("\\n", ""));
            }
            viewHolder.vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line);
            // In RelatedTaskActivity the dot and connector depend only on position: a filled dot
            // on the first row and no connector below the last.
            if (activity instanceof RelatedTaskActivity) {
                viewHolder.vVerticalSeparator.setVisibility(position == (tasksList.size() - 1) ? View.GONE : View.VISIBLE);
                viewHolder.imgDot.setBackgroundResource(position == 0 ? R.drawable.black_color_oval : R.drawable.white_oval_stroke);
            } else {
                // Elsewhere the linking status sets the layout. A group's first task draws the
                // connector and hides buttons; its last task, or a lone task, shows the buttons
                // and maybe the timer.
                switch (TASK_LINKING_STATUS.getLinkingStatusByValue(newTask.getLinkedStatus())) {

                    case ONLY_TASK:
                        viewHolder.vVerticalSeparator.setVisibility(View.GONE);
                        viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                        viewHolder.llBottomButtons.setVisibility(View.VISIBLE);
                        viewHolder.rlRoot.setLayoutParams(vesselayout);
                        if(newTask.getParentJobTimer()>0)
                            setTimer(viewHolder, newTask);
                        else
                            viewHolder.tvTimerText.setVisibility(View.GONE);

                        break;

                    case FIRST_TASK:
                        viewHolder.vVerticalSeparator.setVisibility(View.VISIBLE);
                        viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                        viewHolder.llBottomButtons.setVisibility(View.GONE);
                        viewHolder.rlRoot.setLayoutParams(vesselayout);
                        break;

                    // Any status not named here is treated as a middle task: hollow dot, connector
                    // shown, buttons hidden and a negative margin.
                    default:
                        viewHolder.vVerticalSeparator.setVisibility(View.VISIBLE);
                        viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                        viewHolder.llBottomButtons.setVisibility(View.GONE);
                        viewHolder.rlRoot.setLayoutParams(lp);

                        break;

                    case LAST_TASK:
                        viewHolder.vVerticalSeparator.setVisibility(View.GONE);
                        viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                        viewHolder.llBottomButtons.setVisibility(View.VISIBLE);
                        viewHolder.rlRoot.setLayoutParams(lp);
                        if(newTask.getParentJobTimer()>0)
                            setTimer(viewHolder, newTask);
                        else
                            viewHolder.tvTimerText.setVisibility(View.GONE);
                        break;
                }
            }
            try {
                // The accept flag arrives as a string that may hold a decimal, so it is parsed as
                // a Double and truncated. A parse failure skips both button labels and the decline
                // hiding.
                int accept_status = (int) Double.valueOf(newTask.getAccept_button()).intValue();
                viewHolder.tvAccept.setText(getPositiveButtonText(accept_status));

                viewHolder.tvDecline.setText(Restring.getString(activity, R.string.decline_text));
                // Decline is hidden whenever the accept status is anything other than 1.
                if (accept_status != 1)
                    viewHolder.llDecline.setVisibility(View.GONE);
                else
                    viewHolder.llDecline.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
            }
            viewHolder.llAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The live adapter position is preferred because items may have moved
                        // since binding; the position captured at bind time is used only when the
                        // holder reports no position.
                        final int positionNext = viewHolder.getAdapterPosition() != -1 ? viewHolder.getAdapterPosition() : position;
                        if (positionNext != -1 && !tasksList.isEmpty() && tasksList.get(positionNext) != null) {
                            NewTask taskTemp = tasksList.get(positionNext);
                            changeTaskStatus(taskTemp.getParentJobID(), taskTemp.getNextPositiveStatusNotification(), null, positionNext, taskTemp);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            viewHolder.llDecline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        final int positionNext = viewHolder.getAdapterPosition() != -1 ? viewHolder.getAdapterPosition() : position;
                        if (positionNext != -1 && !tasksList.isEmpty() && tasksList.get(positionNext) != null) {
                            NewTask taskTemp = tasksList.get(positionNext);
                            checkForReason(positionNext, taskTemp);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The task-view style adds padding and a bottom divider, hides the timeline dot and
            // connector, and may show a distance.
            if(isTaskView) {
                viewHolder.vKeyValueLine.setVisibility(viewHolder.llKeyValue.getChildCount() > 0 ?
                        View.VISIBLE : View.GONE);
                ViewUtils.show(viewHolder.vBottomLine);
                ViewUtils.hide(viewHolder.vVerticalSeparator, viewHolder.imgDot);
                ViewUtils.setPadding(viewHolder.tvTaskTimeAndType, 10, 0, 10, 0);
                ViewUtils.setPadding(viewHolder.tvTaskAddress, 10, 0, 10, 0);
                ViewUtils.setPadding(viewHolder.llKeyValue, 10, 0, 10, 0);
                ViewUtils.setPadding(viewHolder.rlRoot, 0, 10, 0, 10);
                ViewUtils.setPadding(viewHolder.llBottomButtons, 10, 0, 10, 0);
                if(isShowDistance(newTask, taskType)) {
                    if(newTask.getLatLng() != null) {
                        try {
                            viewHolder.tvtaskDistance.setVisibility(View.VISIBLE);
                            LatLng latLng;
                            // Uses the last good location only when its latitude is non-zero;
                            // otherwise it falls back to LocationUtils.getLastLatLng.
                            if (LocationUtils.getLastGoodLocation(activity).getLatitude() != 0) {
                                latLng = new LatLng(LocationUtils.getLastGoodLocation(activity).getLatitude(),
                                        LocationUtils.getLastGoodLocation(activity).getLongitude());
                            } else {
                                latLng = LocationUtils.getLastLatLng(activity);
                            }
                            // The distance is in miles when the fleet unit is MILE and in km
                            // otherwise, then scaled by the fleet distance factor. For example,
                            // 4.0 km with a factor of 1.5 gives 6.0.
                            Double distance = (AppManager.getInstance().getFleetInfo().isDistanceIn().equals("MILE") ?
                                    MapUtils.distanceInMiles(latLng, newTask.getLatLng()) : MapUtils.distanceInKM(latLng, newTask.getLatLng()))
                                    * AppManager.getInstance().getFleetInfo().getDistancefactor();

                            // Locale-aware formatting with two fixed decimals, so 6.0 becomes
                            // "6.00", or "6,00" in a comma-decimal locale, before the unit label.
                            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Dependencies.getLocale(activity));
                            Log.e(TAG, "Last Latlng :: " + latLng);
                            decimalFormat.applyPattern("0.00");
                            String md = decimalFormat.format(distance) + " ";
                            String sd = AppManager.getInstance().getFleetInfo().isDistanceIn().equals("MILE") ? md + Restring.getString(activity, R.string.miles_away) : md + Restring.getString(activity, R.string.km_away);

                            viewHolder.tvtaskDistance.setText(sd);
                        }catch (Exception e){
                            // Any failure while computing or formatting the distance is reported
                            // as an analytics event; the distance view stays visible with whatever
                            // text it already had.
                            Bundle bundle=new Bundle();
                            bundle.putString("exception_message",e.getMessage());
                            AppManager.getInstance().logFirebaseEvent("double_distance_parse_exception",bundle);
                            e.printStackTrace();
                        }
                    }
                }else {
                    viewHolder .tvtaskDistance.setVisibility(View.GONE);
                }
                // A lone task with no key-value rows has nothing to separate, so its bottom
                // divider is hidden.
                if((TASK_LINKING_STATUS.getLinkingStatusByValue(newTask.getLinkedStatus()) == TASK_LINKING_STATUS.ONLY_TASK) &&
                        (viewHolder.llKeyValue.getChildCount() == 0))
                    ViewUtils.hide(viewHolder.vBottomLine);
            }
        } else if (holder instanceof ListTitleViewHolder) {
            ListTitleViewHolder listTitleViewHolder = (ListTitleViewHolder) holder;
            // The header at position 0 reads "just now" and any later header reads "earlier
            // today".
            if (listTitleViewHolder.getAdapterPosition() == 0)
                listTitleViewHolder.tvListTitle.setText(Restring.getString(context, R.string.just_now));
            else
                listTitleViewHolder.tvListTitle.setText(Restring.getString(context, R.string.earlier_today));
        }
    }

    /**
     * Starts a 1-second countdown from the task's remaining seconds and registers it in timerList,
     * so a later refresh can cancel it.
     */
    private void setTimer(NewTaskViewHolder viewHolder, NewTask newTask) {
        if (viewHolder.cdTimer != null) {
            viewHolder.cdTimer.cancel();
            if (timerList != null)
                timerList.remove(viewHolder.cdTimer);
        }
        viewHolder.cdTimer=new CountDownTimer(1000L * newTask.getTime_left_in_seconds(), 1000) {

            public void onTick(long millisUntilFinished) {
                // Shows minutes modulo 60 and seconds modulo 60 as mm:ss, so 125000 ms shows as
                // 02:05 and hours are dropped.
                String hms = String.format("%02d:%02d"
                        , TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished))
                        , TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                viewHolder.tvTimerText.setText(hms);
                Log.e(TAG,"Job ID :: "+newTask.getJob_id()+"  Time :: "+hms);
                if (newTask.getTime_left_in_seconds() > millisUntilFinished ) {
                    viewHolder.cdTimer.cancel();
                }else {
                    // Writes the remaining whole seconds back onto the task, so a rebind of the
                    // same task starts from the time left rather than the original value.
                    newTask.setTime_left_in_seconds(millisUntilFinished / 1000);
                }
            }

            public void onFinish() {
                Log.e(TAG,"Job ID :: "+newTask.getJob_id()+"on Finish");
                // When the countdown ends, the task is marked expired and NewTaskActivity reloads
                // the list for its parent job, which removes the offer.
                if (newTask.getTime_left_in_seconds() <= 1 || newTask.isTimerExpired()) {
                    viewHolder.cdTimer.cancel();
                    newTask.setTimerExpired(true);
                    ((NewTaskActivity) activity).refreshTaskList(newTask.getParentJobID(), newTask.getJust_now(), 100, false);
                }
            }

        };
        viewHolder.tvTimerText.setVisibility(View.VISIBLE);
        viewHolder.cdTimer.start();
        if(timerList!=null) {
            timerList.add(viewHolder.cdTimer);
        }
    }

    /**
     * Maps accept status 0 to acknowledged, 1 to accepted and 2 to OK, using each status's active
     * label; any other value also gives acknowledged.
     */
    private String getPositiveButtonText(int accept_status) {
        switch (accept_status) {
            case 0:
                return Constants.TaskStatus.ACKNOWLEDGED.getActive(context);
            case 1:
                return Constants.TaskStatus.ACCEPTED.getActive(context);
            case 2:
                return Constants.TaskStatus.OK.getActive(context);
        }
        return Constants.TaskStatus.ACKNOWLEDGED.getActive(context);
    }

    /**
     * Dummy tasks are the section headers, so they get the header view type.
     */
    @Override
    public int getItemViewType(final int position) {
        if (tasksList.get(position).isDummyTask())
            return DUMMY_TASK;
        else
            return NORMAL_TASK;
    }

    /**
     * Sends the new status for the parent job with the reason and the current coordinates, then
     * reloads the list through NewTaskActivity.
     */
    private void changeTaskStatus(final int jobId, final int intendedStatus, final String reason, final int positionNext, NewTask taskTemp) {
        // When offline caching holds pending records and the device is online, those records are
        // synced and this status change is not sent.
        if (isCachingRequired(intendedStatus, false, reason))
            return;
        boolean showProgress=true;
        // Accepting a taxi task when the list holds exactly two items shows the progress dialog
        // here and turns off the resolver's own, so the two dialogs never overlap.
        if(intendedStatus == Constants.TaskStatus.ACCEPTED.value && this.tasksList.size() == 2 && taskTemp.isTaxiTask()) {
            ProgressDialog.show(activity);
            showProgress=false;
        }
        CommonParams params =
                new CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(activity))
                        .add("job_status", intendedStatus)
                        .add("job_id", jobId)
                        .add("reason", reason)
                        .add("lat", LocationUtils.getLATITUDE(activity))
                        .add("version", "v2")
                        .add("lng", LocationUtils.getLONGITUDE(activity))
                        .build();

        Call<CommonResponse> task = RestClient.getApiInterface(activity).changeJobStatus(params.getMap());
        task.enqueue(new ResponseResolver<CommonResponse>(activity,showProgress, true) {

            @Override
            public void success(CommonResponse commonResponse) {
                ((NewTaskActivity) NewTasksAdapter.this.activity).setRefreshHome("home_refresh_new_task_on_change_status", true);

                // A deleted task dismisses the progress dialog, refreshes the list and shows the
                // server message. Any other status refreshes the list, passing the same
                // taxi-accept flag worked out before the call.
                if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.TASK_DELETED) {
                    ProgressDialog.dismiss();
                    ((NewTaskActivity) NewTasksAdapter.this.activity).refreshTaskList(taskTemp.getParentJobID(), taskTemp.getJust_now(), 100, false);
                    Utils.snackBar(NewTasksAdapter.this.activity, commonResponse.getMessage(), Toast.LENGTH_SHORT);
                } else {
                    boolean acceptedAndCategoryCab = intendedStatus == Constants.TaskStatus.ACCEPTED.value && tasksList.size() == 2 && taskTemp.isTaxiTask();
                    ((NewTaskActivity) NewTasksAdapter.this.activity).refreshTaskList(taskTemp.getParentJobID(), taskTemp.getJust_now(), 100, acceptedAndCategoryCab);
                }
            }

            @Override
            public void failure(APIError error) {
                // Failures are only logged, so the list is not refreshed and the card stays as it
                // was.
                Log.e("FAILURE", error.getStatusCode() + "\t" + error.getMessage());
            }
        });
    }

    /**
     * Looks up the negative status for this task; only a cancel asks for a reason, and any other
     * negative status is sent at once with a null reason.
     */
    private void checkForReason(final int position, NewTask newTask) {
        final int intendedStatusNew = tasksList.get(position).getNextNegativeStatusNotification();
        if (intendedStatusNew == Constants.TaskStatus.CANCELED.value) {
            new TextInputDialog.Builder(activity).hint(Restring.getString(activity, R.string.add_a_reason_text))
                    .positiveButton(Restring.getString(activity, R.string.submit))
                    .negativeButton(Restring.getString(activity, R.string.discard_text))
                    .listener(new TextInputDialog.Listener() {
                        @Override
                        public void performPositiveAction(int requestCode, Bundle bundle) {
                            ProgressDialog.dismiss();
                            // The dialog returns the typed reason under the key "message";
                            // discarding the dialog sends nothing.
                            String reason = bundle.getString("message");
                            changeTaskStatus(newTask.getParentJobID(), intendedStatusNew, reason, position,newTask);
                        }

                        @Override
                        public void performNegativeAction(int requestCode, Bundle bundle) {
                        }
                    }).build().show();
        } else {
            ProgressDialog.dismiss();
            changeTaskStatus(tasksList.get(position).getParentJobID(), intendedStatusNew, null, position,newTask);
        }
    }

    /**
     * Returns true when the status change must wait for the pending offline queue;
     * isDebounceUpdated and the reason are passed through to the sync.
     */
    private boolean isCachingRequired(int status, boolean isDebounceUpdated, String reason) {
        if (AppManager.getInstance().isCachingEnable(activity) && NetworkUtils.isDeviceOnline(activity) && RealmOperations.isPending(activity)) {
            RealmOperations.syncPendingTask(activity, isDebounceUpdated, reason);
            return true;
        }
        return false;
    }

    // Distance is shown for pickups, and for other tasks only when their linked group has no pickup
    private boolean isShowDistance(NewTask newTask, TaskType taskType) {
        // Pickups always show a distance, while appointments and mobile-workforce tasks never do.
        if(taskType == TaskType.PICK_UP)
            return true;
        if(taskType == TaskType.APPOINTMENT || taskType == TaskType.MOBILE_WORKFORCE)
            return false;
        // Any other type needs its group to be found; if no group holds this task, no distance is
        // shown.
        ArrayList<NewTask> newTaskList = getParentTaskList(newTask);
        if(Utils.hasData(newTaskList)) {
            for(NewTask task : newTaskList) {
                if(task.getTaskType() == TaskType.PICK_UP)
                    return false;
            }
            return true;
        }
        return false;
    }

    // Returns the group of linked tasks that contains the given task
    private ArrayList<NewTask> getParentTaskList(NewTask newTask) {
        // Job ids are matched case-insensitively, and the first matching group is copied in whole.
        // The result is empty when no group matches or there is no grouped data.
        ArrayList<NewTask> newTaskList = new ArrayList<>();
        if(Utils.hasData(newTaskData.getNewTasks())) {
            outerLoop:
            for(int i = 0; i < newTaskData.getNewTasks().size(); i++) {
                List<NewTask> newTaskList1 = newTaskData.getNewTasks().get(i);
                for(NewTask newTaskInner : newTaskList1) {
                    if(newTaskInner.getJob_id().equalsIgnoreCase(newTask.getJob_id())) {
                        newTaskList.addAll(newTaskList1);
                        break outerLoop;
                    }
                }
            }
        }
        return newTaskList;
    }

    /**
     * Swaps in new data and redraws, and leaves the screen when no tasks remain.
     */
    public void refreshDataAdapterSet(final RecyclerView recyclerView, ArrayList<NewTask> newTasks, NewTaskData newTaskData) {
        // Timers are cancelled before the swap so they stop writing to holders that will be
        // rebound with other tasks.
        clearCounterTimers();
        // The swap and redraw are posted together to the RecyclerView, so they run after the
        // current frame instead of during a layout pass.
        recyclerView.post(() -> {
            this.tasksList = newTasks;
            this.newTaskData = newTaskData;
            notifyDataSetChanged();
        });
        if (Utils.isEmpty(newTasks) && activity instanceof NewTaskActivity)
            ((NewTaskActivity) activity).performBackAction();
    }

    /**
     * Cancels every timer that setTimer has recorded; cancelling one that has already finished has
     * no effect.
     */
    public void clearCounterTimers(){
        if(timerList!=null) {
            for (CountDownTimer timer: timerList) {
                timer.cancel();
            }
            timerList.clear();
        }
    }
}
