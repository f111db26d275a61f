/*
 * Renders wallet transactions as rows: an order reference (or a not-available text), optional
 * description and remarks, a DEBIT or CREDIT label with the formatted amount, and the creation
 * time. The time is converted into the configured timezone and formatted in the app's date format
 * and locale. Rows are bound one at a time, and the description and remarks lines are hidden when
 * empty so recycled rows do not keep old text.
 */
package com.obvalin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.model.Transaction;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Date;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHolder> {

    /**
     * Holds the caller's list itself, not a copy.
     */
    private ArrayList<Transaction> transactionList;
    private Context mContext;
    /**
     * A scratch string reused by each bind for the order and amount text; it carries no state
     * between rows.
     */
    private String mString;

    public TransactionAdapter(Context context, ArrayList<Transaction> transactionArrayList) {
        this.transactionList = transactionArrayList;
        mContext = context;
    }

    @NonNull
    @Override
    public TransactionAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaction, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        int adapterPosition = holder.getAdapterPosition();
        // The holder's current position picks the transaction.
        Transaction transaction = transactionList.get(adapterPosition);
        // Order ID.
        if (transaction.getReferenceId() != null && !transaction.getReferenceId().isEmpty()) {
            mString = Restring.getString(mContext, R.string.order_id) + " - " + transaction.getReferenceId();
        } else {
            mString = Restring.getString(mContext, R.string.order_id) + " - " + mContext.getString(R.string.n_a);
        }
        holder.tvOrderId.setText(mString);

        // Transaction description.
        if (transaction.getDescription() != null && !transaction.getDescription().isEmpty()) {
            holder.tvDescriptionValue.setVisibility(View.VISIBLE);
            holder.tvDescriptionValue.setText(mContext.getString(R.string.description) + ": " + transaction.getDescription());
        } else {
            // GONE collapses the line, and resetting it here stops a recycled row from showing
            // text from an earlier transaction.
            holder.tvDescriptionValue.setVisibility(View.GONE);
        }

        // Transaction remarks
        if (transaction.getRemarks() != null && !transaction.getRemarks().isEmpty()) {
            holder.tvRemarksValue.setText(mContext.getString(R.string.remark) + ": " + transaction.getRemarks());
            holder.tvRemarksValue.setVisibility(View.VISIBLE);
        } else {
            holder.tvRemarksValue.setVisibility(View.GONE);
        }

        // Transaction amount; type 1 is a debit.
        if (transaction.getTransactionType() == 1) {
            mString = Restring.getString(mContext, R.string.debit).toUpperCase(Dependencies.getLocale(mContext));
        } else {
            mString = Restring.getString(mContext, R.string.credit).toUpperCase(Dependencies.getLocale(mContext));
        }
        // The amount is formatted by Utils.convertToTwoDecimal in the app locale and appended
        // after the uppercase label.
        mString = mString + " - " + Utils.convertToTwoDecimal(transaction.getAmount(), Dependencies.getLocale(mContext));
        holder.tvWalletValue.setText(mString);

        // Transaction date.
        Date date = DateUtils.getInstance().convertTimeIntoTimezone(transaction.getCreationDatetime(),
                Long.valueOf(Dependencies.getTimeZoneInMinutes()), mContext);
        String dateAndTimeFormat = DateUtils.getInstance().getFormattedDate(date, Dependencies.getDateAndTimeFormat(mContext), Dependencies.getLocale(mContext));
        holder.tvDate.setText(dateAndTimeFormat);
    }

    @Override
    public int getItemCount() {
        return transactionList.size();
    }

    /**
     * Clears and refills the list passed to the constructor, so the caller's list object is
     * changed too, and then redraws every row.
     */
    public void refreshAdapterDataSet(ArrayList<Transaction> transactionArrayList) {
        transactionList.clear();
        transactionList.addAll(transactionArrayList);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvWalletValue;
        private TextView tvOrderId;
        private TextView tvDate;
        private TextView tvDescriptionValue;
        private TextView tvRemarksValue;

        ViewHolder(View view) {
            super(view);
            tvWalletValue = view.findViewById(R.id.tvWalletValue);
            tvOrderId = view.findViewById(R.id.tvOrderId);
            tvDate = view.findViewById(com.supervisorapp.agent.R.id.tvDate);
            tvDescriptionValue = view.findViewById(R.id.tvDescriptionValue);
            tvRemarksValue = view.findViewById(R.id.tvRemarksValue);
        }
    }
}
