/*
 * Lists barcode verification results, one row per entry, with a display name, a verified or
 * not-verified caption and a tick or cross icon. The caption and the icon come from the same
 * isVerified test, so they always agree. Only the last row hides its divider.
 */
package com.obvalin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.model.verifybarcode.Datum;

import java.util.ArrayList;

public class VerifyBarcodeAdapter extends RecyclerView.Adapter<VerifyBarcodeAdapter.ViewHolder> {

    private ArrayList<Datum> mArrayList;
    /**
     * Used only to look up the verified and not-verified strings while binding.
     */
    private Context context;

    public VerifyBarcodeAdapter(Context context, ArrayList<Datum> mArrayList) {
        this.mArrayList = mArrayList;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View singleItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_verify_barcode, parent, false);
        return new ViewHolder(singleItem);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvCustomFieldValue.setText(mArrayList.get(position).getDisplayName());
        // Any isVerified above zero counts as verified, while zero or a negative value shows not
        // verified. For example, 1 gives the verified string and 0 gives the not-verified string.
        holder.verifyTV.setText(mArrayList.get(position).getIsVerified() > 0 ? context.getString(R.string.verified) : context.getString(R.string.not_verified));
        holder.verifyIV.setImageResource(mArrayList.get(position).getIsVerified() > 0 ? R.drawable.ic_barcode_tick : R.drawable.ic_barcode_cross);
        // With three items, position 2 equals size minus 1 and gets GONE, while positions 0 and 1
        // get VISIBLE. Both branches set visibility because recycled rows keep the last value set.
        holder.vSeparator.setVisibility((mArrayList.size()-1)==position?View.GONE:View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView verifyIV;
        private TextView verifyTV;
        private final TextView tvCustomFieldValue;
        private View vSeparator;

        ViewHolder(View itemView) {
            super(itemView);
            verifyIV = itemView.findViewById(R.id.verifyIV);
            verifyTV = itemView.findViewById(R.id.verifyTV);
            tvCustomFieldValue = itemView.findViewById(R.id.tvCustomFieldValue);
            vSeparator = itemView.findViewById(R.id.vSeparator);
        }
    }
}
