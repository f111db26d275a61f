/*
 * Shows a list of image address strings as rounded thumbnails and opens a full image viewer when
 * one is tapped. Each bound row loads its string through PicassoUtils, and a click passes the
 * whole list and the tapped index to AddImagesDialog, so the viewer can open at that image.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.dialog.AddImagesDialog;
import com.obvalin.utility.PicassoUtils;

import java.util.ArrayList;

public class RefrenceImagesAdapter extends RecyclerView.Adapter<RefrenceImagesAdapter.ViewHolder> {

    private ArrayList<String> imagesList;
    private Context context;
    private Activity activity;
    private final int SQUARE_EDGE;


    public RefrenceImagesAdapter(Activity activity, ArrayList<String> imagesList) {
        this.imagesList = imagesList;
        this.activity = activity;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Half of the screen width in pixels, so a 1080-pixel-wide display gives 540.
        SQUARE_EDGE = displayMetrics.widthPixels / 2;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The context is taken from the parent on every create, so it is the RecyclerView's
        // context and not the stored activity.
        context = parent.getContext();
        View imageSnapshot = LayoutInflater.from(context).inflate(R.layout.refrence_image_item, parent, false);
        return new ViewHolder(imageSnapshot);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        PicassoUtils.loadRoundedImage(imagesList.get(position), holder.imgSnapshot);

        // The listener captures the position it was bound with, which becomes the viewer's
        // starting index.
        holder.imgSnapshot.setOnClickListener(view -> {
            viewImages(position);
        });
    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    /**
     * The full list goes to the dialog with a fixed "Images" title, so the user can move on from
     * the tapped image to the others.
     */
    private void viewImages(int position) {
        new AddImagesDialog.Builder(activity)
                .images(imagesList)
                .title("Images")
                .position(position)
                .build()
                .show();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgSnapshot;
        private View snapshotView;

        ViewHolder(View view) {
            super(view);
            this.snapshotView = view;
            imgSnapshot = (ImageView) view.findViewById(R.id.imgSnapshot);
        }
    }
}
