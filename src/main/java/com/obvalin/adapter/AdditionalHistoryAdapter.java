/*
 * Lists key/value pairs of additional information, rendering each value according to a numeric
 * type carried on its datum. The inflating context is captured in onCreateViewHolder and reused by
 * getValue during binding.
 */
package com.obvalin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.databinding.LayoutAddtionalInfoBinding;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class AdditionalHistoryAdapter extends RecyclerView.Adapter<AdditionalHistoryAdapter.ViewHolder> {

    private static final String TAG = AdditionalHistoryAdapter.class.getSimpleName();
    private Context context;

    private ArrayList<AdditionalResponseModel.Datum> arrayList;

    public AdditionalHistoryAdapter(ArrayList<AdditionalResponseModel.Datum> arrayList) {
        this.arrayList = arrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Saved here because getValue needs a context for string resources, and binding always
        // follows creation of a holder.
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_addtional_info, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int pos) {
        holder.addtionalInfoBinding.tvText.setText(arrayList.get(pos).getKey());
        holder.addtionalInfoBinding.tvTextValue.setText(getValue(pos));

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder never reaches the null list.
        return arrayList == null ? 0 : arrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private LayoutAddtionalInfoBinding addtionalInfoBinding;

        ViewHolder(View view) {
            super(view);
            addtionalInfoBinding = DataBindingUtil.bind(view);
        }
    }

    /**
     * Type 1 treats the value as a status code and replaces it with that status's name. Type 2
     * parses it as a double, applies the money format, and puts the result into the rupee format
     * string; a non-numeric value throws NumberFormatException. Any other type is shown raw.
     */
    private String getValue(int pos) {
        int type = arrayList.get(pos).getType();
        String value = arrayList.get(pos).getValue();
        switch (type) {
            case 1:
                value = Constants.StatusType.getStatusByValue(value).StatusType;
                break;
            case 2:
                value = context.getString(R.string.rupees_value_format, Utils.getMoneyDecimalFormat().format(Double.parseDouble(value)));
                break;
        }

        return value;
    }
}
