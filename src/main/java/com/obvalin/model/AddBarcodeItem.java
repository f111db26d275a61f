/*
 * Barcode entry of a task history, shown with separate date and time strings and convertible to
 * and from TaskHistory. Entries come either from server history, marked as uploaded, or from a
 * locally typed note stamped with the current location and time and marked pending; toTaskHistory
 * joins date and time back into a UTC timestamp tagged barcode_added. Parcel support carries the
 * display fields but not isAnimate, which comes back false.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.location.LocationUtils;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

public class AddBarcodeItem implements Parcelable {
    private String id, note,information;
    /**
     * A field initializer, so dateUtils is set even on instances rebuilt from a Parcel.
     */
    private DateUtils dateUtils = DateUtils.getInstance();
    private String date,time;
    private boolean isInEditMode, isUploaded,isAnimate;
    private double latitude,longitude;
    public static final Creator<AddBarcodeItem> CREATOR = new Creator<AddBarcodeItem>() {
        @Override
        public AddBarcodeItem createFromParcel(Parcel in) {
            return new AddBarcodeItem(in);
        }

        @Override
        public AddBarcodeItem[] newArray(int size) {
            return new AddBarcodeItem[size];
        }
    };

    /**
     * Must mirror writeToParcel; booleans travel as bytes where 1 means true.
     */
    private AddBarcodeItem(Parcel in) {
        id = in.readString();
        note = in.readString();
        date = in.readString();
        time = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        information = in.readString();
        isInEditMode = in.readByte() == 1;
        isUploaded = in.readByte() == 1;
    }

    /**
     * Builds an already uploaded entry from a history record; context is not read.
     */
    public AddBarcodeItem(TaskHistory taskHistory,Context context){
        id = taskHistory.getId();
        latitude= Utils.toDouble(taskHistory.getLatitude());
        longitude= Utils.toDouble(taskHistory.getLongitude());
        note=Utils.assign(taskHistory.getDescription());
        // The creation time is converted to local time, then reformatted with a literal T between
        // date and time so the split below yields the date in keys[0] and the time in keys[1].
        String dateTime=dateUtils.parseDateAs(dateUtils.convertToLocal(taskHistory.getCreation_datetime()),"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'","dd MMM, yyyy'T'hh:mm aa");
        String[] keys=dateTime.split("T");
        date=keys[0];
        time=keys[1];
        isInEditMode = false;
        isUploaded=true;
    }

    public AddBarcodeItem(String note) {
        this.note = note;
        latitude= LocationUtils.LATITUDE;
        longitude = LocationUtils.LONGITUDE;
        this.isAnimate = true;
        // Requires at least three space-separated tokens; the third is lowercased and joined to
        // the time, and fewer tokens make the indexing throw.
        String dateTime =dateUtils.getTodaysDate();
        String[] keys=dateTime.split(" ");
        date=keys[0];
        time=keys[1]+" "+keys[2].toLowerCase();
        isInEditMode = false;
        // isUploaded false and the placeholder information text mark the entry as pending until
        // setUploaded and setInformation update it.
        isUploaded=false;
        information="Uploading...";
    }

    /**
     * Rebuilds a history record with the stored coordinates and note and a UTC creation time.
     */
    public TaskHistory toTaskHistory(){
        TaskHistory taskHistory=new TaskHistory();
        taskHistory.setId(id);
        taskHistory.setLatitude(String.valueOf(latitude));
        taskHistory.setLongitude(String.valueOf(longitude));
        taskHistory.setDescription(note);
        String dateTime=date+" "+time;
        // A comma in the date means it came from the history constructor's dd MMM, yyyy format;
        // otherwise the yyyy-MM-dd pattern is assumed.
        String inputPattern=date.contains(",")?"dd MMM, yyyy hh:mm aa":"yyyy-MM-dd hh:mm aa";
        String dateUtc=dateUtils.parseDateAs(dateTime,inputPattern,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The reformatted time is converted to UTC before storing, reversing the local conversion
        // done when reading history.
        taskHistory.setCreation_datetime(dateUtils.convertToUTC(dateUtc));
        taskHistory.setType("barcode_added");
        Log.e("history created", ""+taskHistory.getCreation_datetime());
        return taskHistory;
    }
    public void setInformation(String information){
        this.information =information;
    }
    public void setUploaded(boolean isUploaded) {
        this.isUploaded = isUploaded;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(note);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(information);
        dest.writeByte((byte) (isInEditMode ? 1 : 0));
        dest.writeByte((byte) (isUploaded ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
