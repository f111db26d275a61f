/*
 * Lists the tasks created in the current create-task flow as a vertical timeline, each row showing
 * time and type, name and address, and a dot with connector lines. The connector lines and dot
 * style come from the task's linking status, so linked tasks read as a chain from first to last.
 * Tapping a row hands its task back to CreateTaskActivity.editTask.
 */
package com.obvalin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.activities.CreateTaskActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.model.TaskCreated;
import com.obvalin.utility.DateUtils;

import java.util.List;

public class CreatedTasksListAdapter extends RecyclerView.Adapter<CreatedTasksListAdapter.ViewHolder> {

    private CreateTaskActivity activity;
    private List<TaskCreated> tasksList;
    /**
     * Taken from the parent in onCreateViewHolder, which RecyclerView calls before binding, and
     * used for date formatting and string lookups in onBindViewHolder.
     */
    private Context context;

    public CreatedTasksListAdapter(CreateTaskActivity activity, List<TaskCreated> tasksList) {
        this.activity = activity;
        this.tasksList = tasksList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        // Inflating with the parent and false applies the row's layout params without attaching
        // it; RecyclerView attaches the row itself.
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.layout_task_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final TaskCreated task = tasksList.get(position);
        Constants.TaskType type = task.getTaskType();
        String timeAndType;
        // Delivery and pickup show a single time followed by the type label, as "<start> -
        // <label>"; every other type shows a range "<start> <to> <end>". Both parse the stored
        // "yyyy-MM-dd HH:mm:ss" dates into the user's date-time format and locale.
        if (type == Constants.TaskType.DELIVERY || type == Constants.TaskType.PICK_UP) {
            timeAndType = DateUtils.getInstance().parseDateAs(task.getDate(), "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(context), Dependencies.getLocale(activity)) + " - " + Restring.getString(context, type.resourceId);
        } else {
            timeAndType = DateUtils.getInstance().parseDateAs(task.getDate(), "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(context), Dependencies.getLocale(activity)) + " " + Restring.getString(context, R.string.to_text) + " " + DateUtils.getInstance().parseDateAs(task.getEndDate(), "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(context), Dependencies.getLocale(activity));
        }
        holder.tvTaskTimeAndType.setText(timeAndType);
        // The regex \n removes newline characters so a multi-line address fits on one line; with a
        // name the row reads "name, address".
        if (task.getName().isEmpty()) {
            holder.tvTaskAddress.setText(task.getAddress().replaceAll("\\n", ""));
        } else {
            String nameAndAddress = task.getName() + ", " + task.getAddress().replaceAll("\\n", "");
            holder.tvTaskAddress.setText(nameAndAddress);
        }
        // The first row gets a filled dot and others an outlined one; every branch of the
        // linking-status switch below then sets the dot again.
        holder.imgDot.setBackgroundResource((position == 0) ? R.drawable.black_color_oval : R.drawable.white_oval_stroke);
        Constants.TASK_LINKING_STATUS task_linking_status = Constants.TASK_LINKING_STATUS.getLinkingStatusByValue(task.getLinkedStatus());
        // ONLY_TASK hides both lines, FIRST_TASK keeps only the line below, LAST_TASK only the
        // line above, and any other status keeps both, so a chain of three linked tasks draws one
        // continuous line through the middle dot.
        switch (task_linking_status) {

            case ONLY_TASK:
                holder.vSeparatorBelowDot.setVisibility(View.GONE);
                holder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                holder.vSeparatorAboveDot.setVisibility(View.GONE);
                break;
            case FIRST_TASK:
                holder.vSeparatorBelowDot.setVisibility(View.VISIBLE);
                holder.vSeparatorAboveDot.setVisibility(View.GONE);
                holder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                break;
            case LAST_TASK:
                holder.vSeparatorBelowDot.setVisibility(View.GONE);
                holder.vSeparatorAboveDot.setVisibility(View.VISIBLE);
                holder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                break;
            default:
                holder.vSeparatorBelowDot.setVisibility(View.VISIBLE);
                holder.vSeparatorAboveDot.setVisibility(View.VISIBLE);
                holder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                break;
        }

        holder.rlTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task is captured at bind time, so a recycled row always edits the task it
                // currently shows.
                activity.editTask(task);
            }
        });
    }



    @Override
    public int getItemCount() {
        return tasksList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTaskTimeAndType;
        private TextView tvTaskAddress;
        private View vSeparatorBelowDot;
        private View vSeparatorAboveDot;
        private ImageView imgDot;
        private final ImageView imgRightArrow;
        private View taskView;
        private View rlTask;
        ViewHolder(View itemView) {
            super(itemView);
            taskView=itemView;
            tvTaskTimeAndType = (TextView) itemView.findViewById(R.id.tvTimeAndType);
            tvTaskAddress = (TextView) itemView.findViewById(R.id.tvAddress);
            vSeparatorBelowDot = itemView.findViewById(R.id.vSeparator);
            vSeparatorAboveDot = itemView.findViewById(R.id.vSeparatorAboveDot);
            imgDot = (ImageView) itemView.findViewById(R.id.imgDotPickup);
            imgRightArrow = (ImageView) itemView.findViewById(R.id.imgRightArrow);
            rlTask = itemView.findViewById(R.id.rlTask);

        }

        /**
         * Exposes the whole row view to callers outside the holder.
         */
        public View getTaskView() {
            return taskView;
        }
    }
}
