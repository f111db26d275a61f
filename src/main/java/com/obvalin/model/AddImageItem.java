/*
 * Image entry of a task history holding an image reference, a caption, a location and an
 * ActionEvent state, convertible to and from TaskHistory of type image_added and parcelable. The
 * image reference lives in the history description and the caption in extra_fields, and
 * toTaskHistory writes them back to the same places.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.appdata.Constants.ActionEvent;
import com.obvalin.location.LocationUtils;
import com.obvalin.utility.Utils;

public class AddImageItem implements Parcelable {
    private String id,  image,caption;
    private double latitude,longitude;
    private ActionEvent event;
    public static final Creator<AddImageItem> CREATOR = new Creator<AddImageItem>() {
        @Override
        public AddImageItem createFromParcel(Parcel in) {
            return new AddImageItem(in);
        }

        @Override
        public AddImageItem[] newArray(int size) {
            return new AddImageItem[size];
        }
    };
    /**
     * A new empty item starts in the NONE state.
     */
    public AddImageItem(){
        this.event = ActionEvent.NONE;
    }
    /**
     * Items built from history start as LOADING and take their coordinates from the record rather
     * than the current location.
     */
    public AddImageItem(TaskHistory taskHistory){
        id= taskHistory.getId();
        image= Utils.assign(taskHistory.getDescription());
        latitude = Utils.toDouble(taskHistory.getLatitude());
        longitude = Utils.toDouble(taskHistory.getLongitude());
        caption=taskHistory.getExtra_fields();
        event=ActionEvent.LOADING;
    }

    /**
     * Must read in the same order writeToParcel writes; the enum uses Serializable.
     */
    private AddImageItem(Parcel in) {
        id = in.readString();
        image = in.readString();
        caption=in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        event = (ActionEvent) in.readSerializable();
    }

    public ActionEvent getEvent() {
        return event;
    }

    public void setEvent(ActionEvent event) {
        this.event = event;
    }
    public TaskHistory toTaskHistory(){
        TaskHistory taskHistory=new TaskHistory();
        taskHistory.setId(id);
        taskHistory.setType("image_added");
        taskHistory.setDescription(image);
        taskHistory.setLatitude(String.valueOf(latitude));
        taskHistory.setLongitude(String.valueOf(longitude));
        taskHistory.setExtra_fields(caption);
        return taskHistory;
    }
    /**
     * A null id is reported as an empty string, so callers can compare it without a null check.
     */
    public String getId() {
        return id==null?"":id;
    }

    public void setId(String id) {
        this.id = id;
    }
    public String getImage() {
        return image;
    }

    /**
     * Setting the image stamps the current location from LocationUtils and marks the item
     * UPLOADING, so the location reflects when the image was set, not when the item was created.
     */
    public void setImage(String image) {
        this.image = image;
        latitude= LocationUtils.LATITUDE;
        longitude = LocationUtils.LONGITUDE;
        this.event = ActionEvent.UPLOADING;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(image);
        dest.writeString(caption);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeSerializable(event);
    }
    public void setCaptions(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return Utils.assign(caption);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
