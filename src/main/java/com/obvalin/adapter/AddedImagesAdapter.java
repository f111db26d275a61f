/*
 * Shows a task's attached images as a row of rounded thumbnails, each with an upload spinner and a
 * delete control. Tapping a thumbnail opens a viewer dialog over all images, starting at the
 * tapped one. Tapping delete on a task that is not completed first checks that no image is busy,
 * then asks for confirmation. A confirmed deletion removes the item from the list and removes its
 * "image_added" entry from the current task's history. It then either records the deletion in the
 * local Realm store or sends an "image_deleted" request, depending on whether caching is required
 * for the task.
 */
package com.obvalin.adapter;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.AddImagesDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AddImageItem;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.PicassoUtils;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class AddedImagesAdapter extends RecyclerView.Adapter<AddedImagesAdapter.ViewHolder> {

    private static final String TAG = AddedImagesAdapter.class.getSimpleName();
    /**
     * Held by reference, not copied, so deleteImage changes the caller's list in place.
     */
    private ArrayList<AddImageItem> imagesList;
    /**
     * Supplies the current task and receives change notifications. It is also the host for dialogs
     * and snackbars.
     */
    private TaskDetailsActivity activity;

    public AddedImagesAdapter(TaskDetailsActivity activity, ArrayList<AddImageItem> imagesList) {
        this.imagesList = imagesList;
        this.activity = activity;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.horizontal_scroll_image_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AddImageItem addImageItem = imagesList.get(position);
        String item = addImageItem.getImage();
        // The spinner shows only while the item's event is UPLOADING; every other event hides it.
        holder.rlProgressBar.setVisibility(addImageItem.getEvent() == Constants.ActionEvent.UPLOADING ? View.VISIBLE : View.GONE);
        PicassoUtils.loadRoundedImage(item, holder.imgSnapshot);
        // The click lambdas capture the position at bind time. Deletion calls
        // notifyDataSetChanged, so rows are rebound and pick up fresh positions.
        holder.imgSnapshot.setOnClickListener(view -> viewImages(position));
        // With no current task, the delete control keeps whatever listener and visibility the
        // recycled row had.
        if (activity.getCurrentTask() != null) {
            // Completed tasks get no delete listener, and the next line hides the control for
            // them.
            if (!activity.getCurrentTask().isCompleted()) {
                holder.llDeleteImage.setOnClickListener(view -> checkDeleteStatus(position));
            }
            holder.llDeleteImage.setVisibility(activity.getCurrentTask().isCompleted() ? View.GONE : View.VISIBLE);
        }
    }

    private void checkDeleteStatus(int position) {
        try {
            AddImageItem addImageItem = imagesList.get(position);
            // Deletion goes ahead only when every image is idle and has an id that is not empty.
            // The first image that fails this check stops the loop and shows its event's message
            // with "..." removed. For example, an uploading second image blocks deleting the
            // first.
            for (AddImageItem addImageItemSinfle : imagesList) {
                if (addImageItemSinfle.getEvent().isIdle() && !addImageItemSinfle.getId().equalsIgnoreCase("")) {
                    continue;
                }
                String message = "Please wait: " + addImageItemSinfle.getEvent().getMessage(activity).replace("...", "") + " is in progress...";
                Utils.snackBar(activity, message, activity.getWindow().getDecorView(), 2);
                return;
            }
            // Every event value, including default, leads to the same confirmation dialog, so the
            // tapped item's event does not change what happens here.
            switch (addImageItem.getEvent()) {
                case IDLE:
                case WAITING:
                case SUCCESSFULLY_ADDED:
                case UPLOADING:
                case FAILED_TO_UPLOAD:
                case DELETING:
                case FAILED_TO_DELETE:
                case SUCCESSFULLY_DELETED:
                default:
                    new OptionsDialog.Builder(activity).message(R.string.delete_this_image_text).listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int dialogId, Bundle bundle) {
                            // The item is marked DELETING before deleteImage takes it out of the
                            // list.
                            addImageItem.setEvent(Constants.ActionEvent.DELETING);
                            deleteImage(position);
                        }

                        @Override
                        public void performNegativeAction(int dialogId, Bundle bundle) {

                        }
                    }).build().show();
                    break;
            }
        } catch (Exception e) {
            // Any exception thrown during the check, such as one from the list lookup, is printed
            // and reported with the "please wait" snackbar.
            e.printStackTrace();
            Utils.snackBar(activity, Restring.getString(activity, R.string.please_wait_while_image_is_uploading) + "...", activity.getWindow().getDecorView(), 2);
        }
    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    /**
     * Images and captions are collected in list order, so index position in the dialog matches the
     * tapped row.
     */
    private void viewImages(int position) {
        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> caption = new ArrayList<>();
        for (AddImageItem item : imagesList) {
            images.add(item.getImage());
            caption.add(item.getCaption());
        }
        new AddImagesDialog.Builder(activity).images(images).caption(caption)
                .title("Images").position(position)
                .build().show();
    }

    private void deleteImage(int position) {
        try {
            AddImageItem imageItem = imagesList.get(position);
            // The row is removed and redrawn before the cache or network step runs. It stays gone
            // whatever the outcome, and failure does not restore it.
            imagesList.remove(position);
            notifyDataSetChanged();
            ArrayList<TaskHistory> taskHistory = activity.getCurrentTask().getTask_history();
            // Only the first "image_added" entry whose id matches is removed. The break also stops
            // the loop before any index shift after removal.
            for (int i = 0; i < taskHistory.size(); i++) {
                TaskHistory taskHistoryObj = taskHistory.get(i);
                if (taskHistoryObj.getType().equals("image_added") && taskHistoryObj.getId().equals(imageItem.getId())) {
                    taskHistory.remove(i);
                    break;
                }
            }

            String id = Utils.assign(imageItem.getId());
            // In the caching path, the task, with its history already trimmed, is saved to Realm
            // first. Then a deletion record holding the image, type, job id and id is stored
            // there, and no network call is made.
            if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
                Log.e(TAG, imageItem.getImage() + "   " + activity.getCurrentTask().getJob_id() + " " + id);
                RealmOperations.deleteImage(activity, imageItem.getImage(), null, "image_deleted", activity.getCurrentTask().getJob_id(), id);
            } else {
                // In the network path, the activity is told about the change, and the request
                // carries the access token, job id, image id and current location.
                activity.itemAdded("image_deleted");
                CommonParams commonParams = new CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(activity))
                        .add("type", "image_deleted")
                        .add("job_id", activity.getCurrentTask().getJob_id())
                        .add("id", id)
                        .add("lat", LocationUtils.getLATITUDE(activity))
                        .add("lng", LocationUtils.getLONGITUDE(activity))
                        .build();

                // The callbacks only set the event on the removed item object.
                RestClient.getApiInterface(activity).deleteTaskDetail(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        imageItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_DELETED);
                    }

                    @Override
                    public void failure(APIError error) {
                        imageItem.setEvent(Constants.ActionEvent.FAILED_TO_DELETE);
                        final UniversalPojo universalPojo = error.toResponseModel(UniversalPojo.class);
                        // If the error body cannot be mapped, the item is left marked
                        // FAILED_TO_DELETE. Only a response saying the job was removed is passed
                        // on to the activity.
                        if (universalPojo == null || activity == null)
                            return;
                        if (universalPojo.isJobRemoved()) {
                            activity.onTaskDeleted(error.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(activity, Restring.getString(activity, R.string.please_wait_while_image_is_uploading) + "...", activity.getWindow().getDecorView(), 2);
        }
    }


    /**
     * Looks up the thumbnail, progress overlay and delete control once for each inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private View snapshotView;
        private ImageView imgSnapshot;
        private LinearLayout llDeleteImage;
        private RelativeLayout rlProgressBar;

        ViewHolder(View v) {
            super(v);
            snapshotView = v;
            imgSnapshot = (ImageView) snapshotView.findViewById(R.id.imgSnapshot);
            rlProgressBar = (RelativeLayout) snapshotView.findViewById(R.id.rlProgress);
            llDeleteImage = (LinearLayout) snapshotView.findViewById(R.id.llDeleteImage);
        }

    }
}
