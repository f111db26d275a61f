package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.appdata.Constants;
import com.obvalin.utility.Utils;

/**
 * Model for Image item
 */
public class ImageListItem implements Parcelable{

    private int position;

    /**
     * Path of the captured image
     */
    private String imageUrl;

    /**
     * Updated path of the captured image
     */
    private String serverUrl;

    /**
     * Event for image item
     * Represents execution status of the item
     */
    private Constants.ActionEvent event;

    /**
     * Caption for image
     */
    private String caption;


    private ImageListItem(Parcel in){
        position = in.readInt();
        imageUrl = in.readString();
        serverUrl = in.readString();
        event = (Constants.ActionEvent) in.readSerializable();
        caption = in.readString();
    }

    /**
     * Constructor
     * @param imageUrl Image path
     */
    public ImageListItem(String imageUrl) {
        this.imageUrl = imageUrl;
        serverUrl = imageUrl;
        event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED;
    }

    /**
     * Get event for image item
     * @return {@link Constants.ActionEvent}
     */
    public Constants.ActionEvent getEvent() {
        return event;
    }

    /**
     * Set execution status for this item
     * @param event {@link Constants.ActionEvent}
     */
    public void setEvent(Constants.ActionEvent event) {
        this.event = event;
    }

    /**
     * Get image path
     * @return String
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Set image path
     * @param imageUrl String
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Set updated image URL
     * @param serverUrl updated URL
     */
    public void setServerUrl(String serverUrl){
        this.serverUrl = serverUrl;
    }

    /**
     * Get updated image URL
     * @return URL
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Set caption
     * @param caption String
     */
    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Get the image caption
     * @return String
     */
    public String getCaption() {
        return Utils.assign(caption);
    }

    /**
     * Get the raw caption text, which may be null
     */
    public String getCaptionText() {
        return caption;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeString(imageUrl);
        dest.writeString(serverUrl);
        dest.writeSerializable(event);
        dest.writeString(caption);
    }

    public static final Creator<ImageListItem> CREATOR = new Creator<ImageListItem>() {
        @Override
        public ImageListItem createFromParcel(Parcel in) {
            return new ImageListItem(in);
        }

        @Override
        public ImageListItem[] newArray(int size) {
            return new ImageListItem[size];
        }
    };
}
