/*
 * Models one text note tied to a place and a local date and time, and converts it to and from
 * TaskHistory records and Android parcels. A note made from plain text takes the current location
 * and clock, starts not uploaded, and shows an uploading message. A note built from a TaskHistory
 * is marked uploaded. That constructor stores time as a 12-hour clock plus marker, the pattern
 * toTaskHistory parses back into a UTC timestamp.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.location.LocationUtils;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

/**
 * This class has model elements of add note item.
 */

public class AddNoteItem implements Parcelable{

    /**
     * Shared date helper used for every parse and time-zone conversion below.
     */
    private DateUtils dateUtils = DateUtils.getInstance();
    private String id, note, date, time;
    private String information;
    private double latitude, longitude;
    /**
     * isInEditMode and isAnimate are set only in the constructors. isAnimate is not written to the
     * parcel, so a restored item has it false.
     */
    private boolean isUploaded, isInEditMode, isAnimate;

    /**
     * Instantiates a new, not yet uploaded note item at the current time and location.
     *
     * @param note the note
     */
    public AddNoteItem(String note) {
        this.note = note;
        latitude = LocationUtils.LATITUDE;
        longitude = LocationUtils.LONGITUDE;

        isAnimate = true;

        // Expects the current date as three space-separated tokens: date, clock time and marker.
        // For "<date> 09:15 PM", time becomes "09:15 pm". Fewer than three tokens throw
        // ArrayIndexOutOfBoundsException.
        String[] dateAndTime = dateUtils.getTodaysDate().split(" ");
        date = dateAndTime[0];
        time = dateAndTime[1] + " " + dateAndTime[2].toLowerCase();

        isInEditMode = false;
        isUploaded = false;
        information = "Uploading...";
    }

    /**
     * Instantiates a new Add note item detail from {@link TaskHistory}
     *
     * @param taskHistory the task history
     * @param context     the context
     */
    public AddNoteItem(TaskHistory taskHistory, Context context) {
        // information and isAnimate are not assigned here, so they stay null and false.
        id = taskHistory.getId();

        latitude = Utils.toDouble(taskHistory.getLatitude());
        longitude = Utils.toDouble(taskHistory.getLongitude());

        note = Utils.assign(taskHistory.getDescription());

        // Shifts the server timestamp to local time, then rewrites it with 'T' between the date
        // and the 12-hour time. One split on "T" then yields the date and the "hh:mm aa" parts.
        String[] dateAndTime = dateUtils.parseDateAs(dateUtils.convertToLocal(taskHistory.getCreation_datetime()), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'hh:mm aa")
                .split("T");
        date = dateAndTime[0];
        time = dateAndTime[1];

        isInEditMode = false;
        isUploaded = true;
    }

    /**
     * Converts AddNoteItem to Taskhistory object
     *
     * @return Taskhistory task history
     */
    public TaskHistory toTaskHistory() {
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setId(id);
        taskHistory.setLatitude(String.valueOf(latitude));
        taskHistory.setLongitude(String.valueOf(longitude));
        taskHistory.setDescription(note);
        // Reverses the history constructor: date and time are rejoined with a space, parsed as
        // yyyy-MM-dd hh:mm aa, rewritten in ISO form, then converted to UTC.
        String timeInCorrectFormat = dateUtils.parseDateAs(date + " " + time, "yyyy-MM-dd hh:mm aa", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        taskHistory.setCreation_datetime(dateUtils.convertToUTC(timeInCorrectFormat));
        taskHistory.setType("text_added");
        Log.e("history created", ""+taskHistory.getCreation_datetime());
        return taskHistory;
    }

    public void setInformation(String information){
        this.information = information;
    }

    public void setUploaded(boolean uploaded) {
        isUploaded = uploaded;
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

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering one side alone
     * misreads every later field. Booleans travel as bytes, and only 1 reads as true.
     */
    private AddNoteItem(Parcel in) {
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

    @Override
    public int describeContents() {
        return 0;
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
        dest.writeByte((byte)(isInEditMode ? 1:0));
        dest.writeByte((byte)(isUploaded ? 1:0));
    }

    public static final Creator<AddNoteItem> CREATOR = new Creator<AddNoteItem>() {
        @Override
        public AddNoteItem createFromParcel(Parcel in) {
            return new AddNoteItem(in);
        }

        @Override
        public AddNoteItem[] newArray(int size) {
            return new AddNoteItem[size];
        }
    };
}
