/*
 * Lists languages, each row showing a name chosen by Utils.assign from the local name and the
 * name. A tap logs an analytics event with the shown text and passes that text and the language
 * code to SettingsActivity.onLanguageSelected.
 */
package com.obvalin.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.SettingsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.model.multilingual.Language;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {
  private Context context;
  private AppManager appManager;
  private ArrayList<Language> mArrayList, mFilteredList;

  public LanguageAdapter(Context context, ArrayList<Language> arrayList) {
    mArrayList = arrayList;
    // Both fields start as the same list, so a position in the shown list also indexes mArrayList.
    mFilteredList = arrayList;
    this.context = context;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Inflate the custom layout
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_row, parent, false);
    // Return a new holder instance
    return new ViewHolder(view);
  }

  // Involves populating data into the item through holder
  @Override
  public void onBindViewHolder(final ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
    viewHolder.tvLanguage.setText(Utils.assign(mFilteredList.get(position).getLocalName(), mFilteredList.get(position).getName()));
    // The context must be a SettingsActivity; any other context makes the cast fail with a
    // ClassCastException when a row is tapped.
    viewHolder.llLanguageRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // getAdapterPosition reads the row's current position at tap time rather than the one
        // captured at bind.
        Language language = mArrayList.get(viewHolder.getAdapterPosition());
        Bundle bundle = new Bundle();
        bundle.putString("language_selected", viewHolder.tvLanguage.getText() + "");
        AppManager.getInstance().logFirebaseEvent("setting_select_language_selected", bundle);
        ((SettingsActivity) context).onLanguageSelected(viewHolder.tvLanguage.getText().toString(), language.getCode());
      }
    });
  }

  @Override
  public int getItemCount() {
    return mFilteredList.size();
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    private TextView tvLanguage;
    private LinearLayout llLanguageRow;

    ViewHolder(View view) {
      super(view);
      llLanguageRow = itemView.findViewById(R.id.layout_language_row);
      tvLanguage = itemView.findViewById(R.id.tvLanguage);
    }
  }

  /**
   * Callback shape for a chosen language: the display name and its code, in the same order that
   * SettingsActivity.onLanguageSelected is called with above.
   */
  public interface LanguageSelected {
    void onLanguageSelected(String name, String code);
  }
}
