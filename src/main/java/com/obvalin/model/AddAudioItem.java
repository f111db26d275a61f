/*
 * Parcelable audio entry pairing an id and audio reference with an ActionEvent state; a new item
 * starts at NONE and moves to UPLOADING once its audio is set.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.appdata.Constants.ActionEvent;

public class AddAudioItem implements Parcelable {

    private String id;
    private String audio;
    private ActionEvent event;

    public static final Creator<AddAudioItem> CREATOR = new Creator<AddAudioItem>() {
        @Override
        public AddAudioItem createFromParcel(Parcel in) {
            return new AddAudioItem(in);
        }

        @Override
        public AddAudioItem[] newArray(int size) {
            return new AddAudioItem[size];
        }
    };

    /**
     * Sets the state to NONE so a freshly created item reports a state instead of null.
     */
    public AddAudioItem() {
        this.event = ActionEvent.NONE;
    }

    /**
     * Must mirror writeToParcel; the enum travels through readSerializable because Java enums are
     * Serializable.
     */
    private AddAudioItem(Parcel in) {
        id = in.readString();
        audio = in.readString();
        event = (ActionEvent) in.readSerializable();
    }

    public ActionEvent getEvent() {
        return event;
    }

    public void setEvent(ActionEvent event) {
        this.event = event;
    }

    public String getaudio() {
        return audio;
    }

    /**
     * Setting the audio also marks the item as UPLOADING, so callers need not set the state
     * separately.
     */
    public void setaudio(String audio) {
        this.audio = audio;
        this.event = ActionEvent.UPLOADING;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(id);
        dest.writeString(audio);
        dest.writeSerializable(event);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
