/*
 * Shows wallets as rows of name and balance. The constructor keeps the caller's list by reference,
 * and refreshAdapterDataSet rewrites that same list in place, so the caller's list changes too.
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
import com.obvalin.model.Wallet;

import java.util.ArrayList;

public class WalletAdapter extends RecyclerView.Adapter<WalletAdapter.ViewHolder> {

    private ArrayList<Wallet> walletList;
    private String mString;
    private Context mContext;

    public WalletAdapter(Context context, ArrayList<Wallet> walletList) {
        this.walletList = walletList;
        this.mContext = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View singleItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_wallet, parent, false);
        return new ViewHolder(singleItem);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The wallet is picked by the holder's adapter position rather than by the position
        // argument.
        int mPosition = holder.getAdapterPosition();
        Wallet wallet = walletList.get(mPosition);
        holder.tvWalletBalanceLabel.setText(wallet.getWalletName());
        // String.valueOf gives the raw number, with no currency or grouping formatting.
        holder.tvWalletBalanceValue.setText(String.valueOf(wallet.getWalletBalance()));
    }

    @Override
    public int getItemCount() {
        return walletList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvWalletBalanceLabel;
        private TextView tvWalletBalanceValue;


        ViewHolder(View itemView) {
            super(itemView);
            tvWalletBalanceLabel = itemView.findViewById(R.id.tvWalletBalanceLabel);
            tvWalletBalanceValue = itemView.findViewById(R.id.tvWalletBalanceValue);
        }
    }

    /**
     * Clears, then copies into the held list, then redraws every row. Passing the adapter's own
     * list would clear it before the copy and leave no rows.
     */
    public void refreshAdapterDataSet(ArrayList<Wallet> walletList) {
        this.walletList.clear();
        this.walletList.addAll(walletList);
        notifyDataSetChanged();
    }
}
