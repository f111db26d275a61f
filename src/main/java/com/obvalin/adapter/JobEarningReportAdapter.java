/*
 * Shows an earning report as label and value rows, one per FormulaField, using its display name as
 * the label and its sum as the value.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.model.FormulaField;

import java.util.ArrayList;

public class JobEarningReportAdapter extends RecyclerView.Adapter<JobEarningReportAdapter.ViewHolder> {

  private Activity activity;
  private ArrayList<FormulaField> formulaFieldList;

  public JobEarningReportAdapter(Activity activity, ArrayList<FormulaField> data) {
    this.activity = activity;
    // The list is held by reference, so changes the caller makes to it show after the next notify.
    this.formulaFieldList = data;
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View viewHolder = layoutInflater.inflate(R.layout.layout_job_earning_report_item, viewGroup, false);
    return new ViewHolder(viewHolder);
  }

  @Override
  public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int position) {
    // Rows are bound by position with no click handling, so the report is read-only.
    final FormulaField formulaField = formulaFieldList.get(position);
    viewHolder.tvLabel.setText(formulaField.getDisplay_name());
    viewHolder.tvValue.setText(formulaField.getSum());
  }

  @Override
  public int getItemCount() {
    // A null list counts as zero rows, so onBindViewHolder is never called on it.
    return formulaFieldList != null ? formulaFieldList.size() : 0;
  }


  public class ViewHolder extends RecyclerView.ViewHolder {
    private final TextView tvLabel;
    private final TextView tvValue;

    ViewHolder(View view) {
      super(view);
      tvLabel = view.findViewById(R.id.tvLabel);
      tvValue = view.findViewById(R.id.tvValue);
    }
  }
}
