/*
 * Binds a list of tasks to RecyclerView rows, drawing each row's time, type, coloured status,
 * customer and address, plus a dot and dotted separators that chain linked or routed tasks
 * visually. The host activity shapes the result: HomeActivity supplies the active filter and
 * parent tasks, and RelatedTaskActivity supplies its own parent list and handles taps itself. A
 * delivery row is greyed out and made untappable while an unfinished pickup among its parents is
 * still open in the same list. Tapping a row opens task details, hands off to the related-task
 * screen, or starts the taxi flow, depending on the task and the host.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.RelatedTaskActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;
import com.obvalin.plugin.DividerView;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for task rows. Binding reads the host activity's type, so the same adapter behaves
 * differently on the home, history and related-task screens.
 */
public class TasksAsListAdapter extends RecyclerView.Adapter<TasksAsListAdapter.ViewHolder> {

    private static final String TAG = TasksAsListAdapter.class.getName();
    private Activity activity;
    /**
     * The adapter's own list. The constructor and refreshAdapterDataSet copy the caller's items
     * into it, so later changes to the caller's list do not reach the rows.
     */
    private ArrayList<Task> tasksList = new ArrayList<>();
    /**
     * Taken from the parent in onCreateViewHolder, and used by binding and click code, which
     * always run after a holder has been created.
     */
    private Context context;
    private boolean isHistoryScreen = false;

    public TasksAsListAdapter(Activity activity, ArrayList<Task> tasksList, boolean isHistoryScreen) {
        this.activity = activity;
        this.tasksList.clear();
        this.tasksList.addAll(tasksList);
        this.isHistoryScreen = isHistoryScreen;
    }

    /**
     * Replaces every item and redraws all rows; there is no per-item change notification.
     */
    public void refreshAdapterDataSet(ArrayList<Task> tasksList) {
        this.tasksList.clear();
        this.tasksList.addAll(tasksList);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TasksAsListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        // Inflates with the activity's inflater, while context comes from the parent view.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_task_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final TasksAsListAdapter.ViewHolder holder, int position) {
        final Task task = tasksList.get(position);
        final Constants.TaskType taskType = task.getTaskType();
        if (taskType == Constants.TaskType.DELIVERY || taskType == Constants.TaskType.PICK_UP) {
            // Pickups and deliveries show the time and the type label, and other types show only
            // the time; the coloured status is appended after both.
            holder.tvTaskTimeAndType.setText(task.getTimeOfTask(activity) + " - " + task.getTaskTypeText(activity));
        } else {
            holder.tvTaskTimeAndType.setText(task.getTimeOfTask(activity));
        }
        holder.tvTaskTimeAndType.append("  ");
        // The status text is spanned across its whole length in the colour resource tied to the
        // task's status.
        holder.tvTaskTimeAndType.append(getColoredString(Restring.getString(activity, task.getTaskStatusDescription()), ContextCompat.getColor(activity, task.getTaskStatus().colorResourceId)));
        Log.i("tvTaskTimeAndType", "==" + task.getTimeOfTask(activity));
        if (task.getCustomerName().isEmpty()) {
            // Line breaks are stripped so the address stays on one line, and the customer name is
            // prefixed only when it is non-empty.
            holder.tvTaskAddress.setText(task.getJobAddress().replaceAll("\\n", ""));
        } else {
            holder.tvTaskAddress.setText(task.getCustomerName() + ", " + task.getJobAddress().replaceAll("\\n", ""));
        }
        holder.vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line);

        // Only HomeActivity provides a filter; on any other host the filter stays null and the row
        // uses the linked-chain layout.
        Filters filter = null;
        if (activity instanceof HomeActivity) {
            filter = ((HomeActivity) activity).getFilter();
        }
        // Holders are recycled, so the route label is hidden first and shown again only for a
        // routed task with a non-zero route number.
        holder.tvRoutedTask.setVisibility(View.GONE);

        // The chain layout applies only with no keyword and the default sort; a search or other
        // ordering would break chains, so each row is then drawn standalone.
        if (filter == null || (Utils.isEmpty(filter.getKeyword()) && filter.getTaskSorting() == Constants.TaskSortingFilter.DEFAULT.code)) {
            // Set to -1 on history or related-task screens so the "more tasks" line never shows
            // there, because it appears only for counts above zero.
            int moreTaskCount = isHistoryScreen || activity instanceof RelatedTaskActivity ? -1 : task.getMoreTaskCount();
            // Swaps the task_en word in the message for the fleet's own task name, adding the
            // plural suffix when the count is above one, e.g. 3 gives "3 " followed by the message
            // with the plural task name.
            String moreTaskText = String.format("%d %s", moreTaskCount, activity.getString(R.string.more_task_on_other_date).replace(activity.getString(R.string.task_en), AppManager.getInstance().getFleetInfo().getTaskName(activity) + (moreTaskCount > 1 ? Restring.getString(activity, R.string.s_word_without_bracket) : "")));
            // A single task gets a solid dot and no connectors. The first of a chain gets a line
            // below, the last gets a hollow dot with a line above, and the "more tasks" text shows
            // only on ONLY_TASK and LAST_TASK rows.
            switch (Constants.TASK_LINKING_STATUS.getLinkingStatusByValue(task.getLinkedStatus())) {
                case ONLY_TASK:
                    holder.vVerticalSeparator.setVisibility(View.GONE);
                    holder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                    holder.vSeparatorAboveDot.setVisibility(View.GONE);
                    holder.vDivider.setVisibility(View.VISIBLE);
                    holder.tvMoreTask.setVisibility(moreTaskCount > 0 ? View.VISIBLE : View.GONE);
                    holder.tvMoreTask.setText(moreTaskText);
                    break;
                case FIRST_TASK:
                    holder.vVerticalSeparator.setVisibility(View.VISIBLE);
                    holder.vSeparatorAboveDot.setVisibility(View.GONE);
                    holder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                    holder.vDivider.setVisibility(View.GONE);
                    holder.tvMoreTask.setVisibility(View.GONE);
                    break;
                case LAST_TASK:
                    holder.vVerticalSeparator.setVisibility(View.GONE);
                    holder.vSeparatorAboveDot.setVisibility(View.VISIBLE);
                    holder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                    holder.vDivider.setVisibility(View.VISIBLE);
                    holder.tvMoreTask.setVisibility(moreTaskCount > 0 ? View.VISIBLE : View.GONE);
                    holder.tvMoreTask.setText(moreTaskText);
                    break;
                // Middle tasks of a chain draw lines above and below a hollow dot, with no
                // divider, so the chain reads as one block.
                default:
                    holder.vVerticalSeparator.setVisibility(View.VISIBLE);
                    holder.vSeparatorAboveDot.setVisibility(View.VISIBLE);
                    holder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                    holder.vDivider.setVisibility(View.GONE);
                    holder.tvMoreTask.setVisibility(View.GONE);
                    break;
            }
        } else {
            // Filtered or sorted rows are drawn as standalone tasks. The "more tasks" line keeps
            // whatever visibility the recycled holder last had.
            holder.vVerticalSeparator.setVisibility(View.GONE);
            holder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
            holder.vSeparatorAboveDot.setVisibility(View.GONE);
            holder.vDivider.setVisibility(View.VISIBLE);
        }

        // Routed tasks are coloured by route unless a filter is on for the task; other rows reset
        // both separators to the neutral colour.
        if (task.isRoutedTask() && !task.getIsFilterEnabled()) {
            if (task.getRouteNumber() != 0) {
                String routeNumber = Restring.getString(context, R.string.route) + " " + task.getRoute_id();
                holder.tvRoutedTask.setText(routeNumber);
                String[] routeColors = context.getResources().getStringArray(R.array.multipleRoutesColor);
                // The colour index wraps with the array length, e.g. route 12 with ten colours
                // gives (12 - 1) % 10 = 1.
                holder.tvRoutedTask.setTextColor(Color.parseColor(routeColors[(task.getRouteNumber() - 1) % routeColors.length]));
                holder.tvRoutedTask.setVisibility(View.VISIBLE);
                // When the route label shows, it takes the place of the connector above the dot.
                holder.vSeparatorAboveDot.setVisibility(View.GONE);
            }

            // Parent routes above 10 wrap modulo 10, e.g. parent route 13 gives (13 - 1) % 10 = 2;
            // a parent route of 0 or less gives a negative index and leaves the colours unchanged.
            if (task.getParentRouteNumber() - 1 > 9) {
                int routePosition = (task.getParentRouteNumber() - 1) % 10;
                holder.vVerticalSeparator.setColor(Color.parseColor(context.getResources().getStringArray(R.array.multipleRoutesColor)[routePosition]));
                holder.vSeparatorAboveDot.setColor(Color.parseColor(context.getResources().getStringArray(R.array.multipleRoutesColor)[routePosition]));
            } else {
                int routePosition = task.getParentRouteNumber() - 1;
                if (routePosition >= 0) {
                    holder.vVerticalSeparator.setColor(Color.parseColor(context.getResources().getStringArray(R.array.multipleRoutesColor)[routePosition]));
                    holder.vSeparatorAboveDot.setColor(Color.parseColor(context.getResources().getStringArray(R.array.multipleRoutesColor)[routePosition]));
                }
            }
            // The last task of a route has no line continuing below it.
            if (task.getIsLastRouteTask()) {
                holder.vVerticalSeparator.setVisibility(View.GONE);
            }

            // A task whose only related index is 0 gets the solid dot that starts a chain.
            if (task.getRelated_job_count() == 1 && task.getRelated_job_indexes().get(0) == 0) {
                holder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
            }
        } else {
            // Recycled holders may still carry a route colour, so it is reset here.
            holder.vVerticalSeparator.setColor(context.getResources().getColor(R.color.black_10));
            holder.vSeparatorAboveDot.setColor(context.getResources().getColor(R.color.black_10));
        }

        // A delivery stays disabled while a pending pickup of its parent tasks is still open in this list
        if (task.isDeliveryDisable() && task.getTaskType() == Constants.TaskType.DELIVERY) {
            // HomeActivity supplies parents for this task, while RelatedTaskActivity returns one
            // list that may be null, which the check below tolerates.
            ArrayList<Task> parentTaskList = new ArrayList<>();
            if (activity instanceof HomeActivity) {
                parentTaskList.addAll(((HomeActivity) activity).getParentTaskList(task));
            } else if (activity instanceof RelatedTaskActivity) {
                parentTaskList = ((RelatedTaskActivity) activity).getParentTaskList();
            }
            boolean isPickupComplete = true;
            if (parentTaskList != null) {
                // The row is blocked only by an unfinished parent pickup whose job id (compared
                // without case) matches a still-incomplete task in this list. A pickup missing
                // from the list does not block, and the first blocking pickup ends the search.
                for (Task parentTask : parentTaskList) {
                    if (parentTask.getTaskType() == Constants.TaskType.PICK_UP && !parentTask.isCompleted()) {
                        boolean isPickupTaskAvailableWithDeliveryTask = false;
                        for (final Task childTask : tasksList) {
                            if (childTask.getJob_id().equalsIgnoreCase(parentTask.getJob_id())) {
                                if (!childTask.isCompleted()) {
                                    isPickupTaskAvailableWithDeliveryTask = true;
                                }
                                break;
                            }
                        }
                        isPickupComplete = !isPickupTaskAvailableWithDeliveryTask;
                        if (!isPickupComplete)
                            break;
                    }
                }
            }
            // A disabled view does not fire its click listener, so the overlay and the disabled
            // state together block opening the delivery.
            if (!isPickupComplete) {
                holder.rlTask.setEnabled(false);
                holder.vOverlay.setVisibility(View.VISIBLE);
            } else {
                holder.rlTask.setEnabled(true);
                holder.vOverlay.setVisibility(View.GONE);
            }
        } else {
            // Rows are recycled, so a row left disabled by an earlier task is enabled again here.
            holder.rlTask.setEnabled(true);
            holder.vOverlay.setVisibility(View.GONE);
        }

        holder.rlTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early whenever Utils.isClickable reports false, so nothing below runs
                // for that tap.
                if (!Utils.isClickable())
                    return;
                // A task with no fields cannot be opened; a snackbar reports the missing data
                // instead.
                if (task.getFields() == null) {
                    String statement;
                    // In English the message is put together from parts with the fleet's task
                    // label lowercased in the app's language; other languages use one whole
                    // string.
                    if (AppManager.getInstance().isEnglishLanguage(activity)) {
                        statement = Restring.getString(activity, R.string.this_text) + " " + AppManager.getInstance().callTaskas(activity).
                                toLowerCase(new Locale(AppManager.getInstance().getLanguage(activity))) +
                                " " + Restring.getString(activity, R.string.has_insufficient_data);
                    } else {
                        statement = Restring.getString(activity, R.string.insufficient_data);
                    }
                    Utils.snackBar(activity, statement, 0);
                } else {
                    boolean isTaskEditable = true;
                    // The related-task screen shows the details itself. Editability is checked
                    // only for fleets with sequential tasks, and the early return also skips the
                    // keyboard hide at the end.
                    if (activity instanceof RelatedTaskActivity) {
                        RelatedTaskActivity relatedTaskActivity = (RelatedTaskActivity) activity;
                        ArrayList<Task> parentTaskList = relatedTaskActivity.getParentTaskList();
                        FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo();
                        if (fleetInfo != null) {
                            if (fleetInfo.isSequentialTask()) {
                                isTaskEditable = isTaskEditable(task, parentTaskList);
                            }
                        }
                        AppManager.getInstance().setCurrentTask(task);
                        relatedTaskActivity.showTaskDetails(isTaskEditable, task.getJob_id());
                        return;
                    } else if (task.isCompleted() || task.getVertical() != 1) {
                        boolean isTaskInProgress = false;
                        // The loop variable hides the tapped task: it checks whether any task in
                        // the list is STARTED or ARRIVED.
                        for (Task task : tasksList) {
                            if (task.getTaskStatus() == Constants.TaskStatus.STARTED || task.getTaskStatus() == Constants.TaskStatus.ARRIVED) {
                                isTaskInProgress = true;
                                break;
                            }
                        }
                        Filters filter = ((HomeActivity) activity).getFilter();
                        AppManager.getInstance().logFirebaseEvent("task_list_task_card");
                        Intent intent = new Intent(context, TaskDetailsActivity.class);
                        // True only for sort codes 1 and 2.
                        boolean isFilterAvailable = filter != null && (filter.getTaskSorting() == 1 || filter.getTaskSorting() == 2);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("is_task_in_progress", isTaskInProgress);
                        bundle.putBoolean("is_filter_available", isFilterAvailable);
                        bundle.putBoolean("isFromHistory", isHistoryScreen);
                        bundle.putString("job_id", task.getJob_id());
                        ArrayList<Task> parentTaskList = ((HomeActivity) activity).getParentTaskList(task);

                        FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo();
                        if (fleetInfo != null) {
                            if (fleetInfo.isSequentialTask()) {
                                // The editable flag is put in the bundle only for sequential-task
                                // fleets; otherwise the key is absent and the details screen uses
                                // its own default.
                                bundle.putBoolean("is_task_editable", isTaskEditable(task, parentTaskList));
                            }
                        }
                        AppManager.getInstance().setCurrentTask(task);
                        intent.putExtras(bundle);
                        // These names must match the transition names of the shared views in the
                        // details layout for the address and time/type to animate across.
                        Pair<View, String> pairAddress = Pair.create((View) holder.tvTaskAddress, "address");
                        Pair<View, String> pairType = Pair.create((View) holder.tvTaskTimeAndType, "taskTypeAndTime");
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairAddress, pairType);
                        // The result comes back to the host's onActivityResult under request code
                        // 507.
                        activity.startActivityForResult(intent, 507, options.toBundle());
                    } else {
                        // The taxi flow is refused while the agent is off duty.
                        if (!AppManager.getInstance().getFleetStatus(activity)) {
                            Utils.snackBar(activity, Restring.getString(activity, R.string.switch_to_on_duty), 2);
                            return;
                        }
                        Bundle b = new Bundle();
                        // The task is passed whole as a Parcelable, keyed by the Task class name.
                        b.putParcelable(Task.class.getName(), task);
                        Transition.transitForResult(activity, TaxiActivity.class, 552, b);
                    }
                    Utils.hideSoftKeyboard(activity);
                }
            }
        });
    }

    /**
     * Decides whether a task may be worked on now under sequential ordering. Routed tasks, and
     * tasks with no parents, are always editable. Otherwise the first incomplete parent of the
     * same kind (delivery versus non-delivery) must be this task, compared by job id without case.
     * E.g. with parents [pickup A done, pickup B open, pickup C open], task C finds B first and
     * returns false; if no such parent exists the result is false. The order of parentTaskList
     * therefore decides the outcome.
     */
    private boolean isTaskEditable(Task task, ArrayList<Task> parentTaskList) {
        if (task.isRoutedTask()) {
            return true;
        }
        if (parentTaskList == null || parentTaskList.isEmpty()) {
            return true;
        } else {
            if (task.getTaskType() == Constants.TaskType.DELIVERY) {
                for (Task parentTask : parentTaskList) {
                    if (parentTask.getTaskType() == Constants.TaskType.DELIVERY && !parentTask.isCompleted()) {
                        return parentTask.getJob_id().equalsIgnoreCase(task.getJob_id());
                    }
                }
            } else {
                for (Task parentTask : parentTaskList) {
                    if (parentTask.getTaskType() != Constants.TaskType.DELIVERY && !parentTask.isCompleted()) {
                        return parentTask.getJob_id().equalsIgnoreCase(task.getJob_id());
                    }
                }
            }
            return false;
        }
    }

    @Override
    public int getItemCount() {
        return tasksList.size();
    }


    /**
     * Looks up each row's views once so binding only sets values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private DividerView vVerticalSeparator;
        private View rlTask;
        private TextView tvTaskAddress;
        private TextView tvTaskTimeAndType;
        private TextView tvMoreTask;
        private View taskView;
        private ImageView imgDot;
        private final ImageView imgRightArrow;
        private View vDivider;
        private DividerView vSeparatorAboveDot;
        private View vOverlay;
        private TextView tvRoutedTask;

        ViewHolder(View view) {
            super(view);
            taskView = view;
            tvMoreTask = view.findViewById(R.id.tvMoreTask);
            tvTaskTimeAndType = view.findViewById(R.id.tvTimeAndType);
            tvTaskAddress = view.findViewById(R.id.tvAddress);
            vVerticalSeparator = view.findViewById(R.id.vSeparator);
            imgDot = view.findViewById(R.id.imgDotPickup);
            imgRightArrow = view.findViewById(R.id.imgRightArrow);
            rlTask = view.findViewById(R.id.rlTask);
            vDivider = view.findViewById(R.id.vDivider);
            vSeparatorAboveDot = view.findViewById(R.id.vSeparatorAboveDot);
            vOverlay = view.findViewById(R.id.vOverlay);
            tvMoreTask = view.findViewById(R.id.tvMoreTask);
            tvRoutedTask = view.findViewById(R.id.tvRoutedTask);
        }

        /**
         * Returns the row's root view.
         */
        public View getTaskView() {
            return taskView;
        }
    }

    /**
     * Colours the whole string with one span; empty text gives an empty span and still appends
     * safely.
     */
    private Spannable getColoredString(String text, int color) {
        Spannable spanText = new SpannableString(text);
        spanText.setSpan(new ForegroundColorSpan(color), 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanText;
    }

    /**
     * Returns the adapter's own list, not a copy, so edits to it change what later binds show
     * without notifying the view.
     */
    public ArrayList<Task> getTasksList() {
        return tasksList;
    }
}
