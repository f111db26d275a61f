/*
 * Lists earning tasks as a timeline. Each row shows the time, the job type and a status label
 * tinted in the status colour, plus the id, an optional order id, the amount, distance and
 * duration, and the date. The dot, the dotted connector and the divider are set by row position
 * when the host is RelatedTaskActivity, and by each task's linking status otherwise, so linked
 * tasks read as one chain. Tapping a row logs an analytics event and opens EarningDetailsActivity
 * with the task as a parcelable, animating four text views as shared elements.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.obvalin.R;
import com.obvalin.activities.EarningDetailsActivity;
import com.obvalin.activities.RelatedTaskActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.model.earnings.WeekTask;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class EarningAdapter extends RecyclerView.Adapter<EarningAdapter.ViewHolder> {

  private Activity activity;
  private Context context;
  private ArrayList<WeekTask> tasksList;

  public EarningAdapter(Activity activity, ArrayList<WeekTask> data) {

    this.activity = activity;
    this.tasksList = data;
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    // The parent's context is kept here and later used to build the details intent, so it is set
    // once the first holder has been created.
    context = viewGroup.getContext();
    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View viewHolder = layoutInflater.inflate(R.layout.layout_earning_item, viewGroup, false);
    return new ViewHolder(viewHolder);
  }

  @Override
  public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int position) {

    final WeekTask task = tasksList.get(position);
    String typeOfTask = task.getJob_type();
    String dateAndTime = task.getTime() + " - " + typeOfTask;
    viewHolder.tvTaskTimeAndType.setText(dateAndTime);
    viewHolder.tvTaskTimeAndType.append("  ");
    // The status text is appended after two spaces as a span, so only the status label takes the
    // colour of the task's status, not the time and type before it.
    viewHolder.tvTaskTimeAndType.append(getColoredString(Restring.getString(activity, task.getTaskStatusDescription()), ContextCompat.getColor(activity, task.getTaskStatus().colorResourceId)));
    viewHolder.tvTaskId.setText(Restring.getString(activity, R.string.id) + " " + task.getJob_id());

    // Both branches set visibility because holders are recycled; without the GONE branch, a row
    // with no order id could show a previous row's id.
    if (!Utils.isEmpty(task.getOrder_id())) {
      viewHolder.tvOrderId.setVisibility(View.VISIBLE);
      viewHolder.tvOrderId.setText(Restring.getString(activity, R.string.order_ID) + ": " + task.getOrder_id());
    } else {
      viewHolder.tvOrderId.setVisibility(View.GONE);
    }

    viewHolder.tvMoneyEarned.setText(task.getTotal());
    viewHolder.tvtaskDistanceTime.setText(task.getDistance() + " - " + task.getDuration());
    viewHolder.tvDate.setText(task.getDate());
    viewHolder.vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line);
    // In RelatedTaskActivity the look comes from position. With three rows, row 0 gets the filled
    // dot and a connector, row 1 a hollow dot and a connector, and row 2 a hollow dot and no
    // connector because it is the last. The arrow is hidden in every row.
    if (activity instanceof RelatedTaskActivity) {
      viewHolder.vVerticalSeparator.setVisibility(position == tasksList.size() - 1 ? View.GONE : View.VISIBLE);
      viewHolder.imgDot.setBackgroundResource(position == 0 ? R.drawable.black_color_oval : R.drawable.white_oval_stroke);
      viewHolder.imgRightArrow.setVisibility(View.GONE);

    } else {
      // Otherwise the task's linking status decides. A lone task or the first of a chain gets the
      // filled dot and the date, and every other task gets the hollow dot without a date.
      // vVerticalSeparator shows only for the first task or for any status other than the three
      // named ones, and vSeparatorAboveimgDot only for the last task or for any other status. The
      // divider shows only for a lone task or the last of a chain.
      switch (Constants.TASK_LINKING_STATUS.getLinkingStatusByValue(task.getLinkedStatus())) {
        case ONLY_TASK:
          viewHolder.vVerticalSeparator.setVisibility(View.GONE);
          viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
          viewHolder.vSeparatorAboveimgDot.setVisibility(View.GONE);
          viewHolder.tvDate.setVisibility(View.VISIBLE);
          viewHolder.vDivider.setVisibility(View.VISIBLE);
          break;

        case FIRST_TASK:
          viewHolder.vVerticalSeparator.setVisibility(View.VISIBLE);
          viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
          viewHolder.tvDate.setVisibility(View.VISIBLE);
          viewHolder.vSeparatorAboveimgDot.setVisibility(View.GONE);
          viewHolder.vDivider.setVisibility(View.GONE);
          break;

        case LAST_TASK:
          viewHolder.vVerticalSeparator.setVisibility(View.GONE);
          viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
          viewHolder.tvDate.setVisibility(View.GONE);
          viewHolder.vDivider.setVisibility(View.VISIBLE);
          viewHolder.vSeparatorAboveimgDot.setVisibility(View.VISIBLE);
          break;

        default:
          viewHolder.vVerticalSeparator.setVisibility(View.VISIBLE);
          viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
          viewHolder.tvDate.setVisibility(View.GONE);
          viewHolder.vDivider.setVisibility(View.GONE);
          viewHolder.vSeparatorAboveimgDot.setVisibility(View.VISIBLE);
          break;
      }
    }

    viewHolder.rlTask.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppManager.getInstance().logFirebaseEvent("open_earning_details");
        Intent intent = new Intent(context, EarningDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(WeekTask.class.getName(), task);
        intent.putExtras(bundle);
        // Each Pair ties a view in this row to a transition name; the scene transition animates it
        // into the view with the same transition name in the opened screen.
        Pair<View, String> p1 = Pair.create(viewHolder.tvTaskId, "taskId");
        Pair<View, String> p2 = Pair.create(viewHolder.tvTaskTimeAndType, "taskTypeAndTime");
        Pair<View, String> p3 = Pair.create(viewHolder.tvtaskDistanceTime, "distanceDuration");
        Pair<View, String> p4 = Pair.create(viewHolder.tvMoneyEarned, "moneyEarned");
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, p1, p2, p3, p4);
        // Started for a result with request code 507, so the host activity receives the result
        // under that code.
        activity.startActivityForResult(intent, 507, options.toBundle());
        Utils.hideSoftKeyboard(activity);
      }
    });


  }


  @Override
  public int getItemCount() {
    return tasksList.size();
  }


  /**
   * Despite its name, colorResourseId receives a resolved colour value from
   * ContextCompat.getColor. The span covers the whole text, and EXCLUSIVE_EXCLUSIVE keeps text
   * added at either edge uncoloured.
   */
  private Spannable getColoredString(String text, int colorResourseId) {

    Spannable spannable = new SpannableString(text);
    spannable.setSpan(new ForegroundColorSpan(colorResourseId), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return spannable;
  }


  public class ViewHolder extends RecyclerView.ViewHolder {
    private final TextView tvDate;
    private final TextView tvOrderId;
    private final TextView tvTaskId;
    private final TextView tvMoneyEarned;
    private final TextView tvtaskDistanceTime;
    private TextView tvTaskTimeAndType;
    private ImageView imgDot;
    private final ImageView imgRightArrow;
    private View vDivider;
    private View vSeparatorAboveimgDot;
    private View rlTask;
    /**
     * The whole row view, exposed through getTaskView.
     */
    private View taskView;

    private View vVerticalSeparator;

    ViewHolder(View view) {
      super(view);
      taskView = view;
      tvDate = view.findViewById(R.id.tvDate);
      tvTaskTimeAndType = view.findViewById(R.id.tvTimeAndType);
      tvTaskId = view.findViewById(R.id.tvTaskId);
      tvOrderId = view.findViewById(R.id.tvOrderId);
      tvtaskDistanceTime = view.findViewById(R.id.tvtaskDistanceTime);
      tvMoneyEarned = view.findViewById(R.id.tvMoneyEarned);
      vVerticalSeparator = view.findViewById(R.id.vSeparator);
      vSeparatorAboveimgDot = view.findViewById(R.id.vSeparatorAboveimgDot);
      imgDot = view.findViewById(R.id.imgDotPickup);
      imgRightArrow = view.findViewById(R.id.imgRightArrow);
      rlTask = view.findViewById(R.id.rlTask);
      vDivider = view.findViewById(R.id.vDivider);
    }

    public View getTaskView() {
      return taskView;
    }
  }
}
