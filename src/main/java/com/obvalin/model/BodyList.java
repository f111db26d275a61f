/*
 * A list of Body items that can itself go into a Parcel: it writes its elements as a typed list
 * and rebuilds them with Body.CREATOR.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.model.subtask.Body;

import java.util.ArrayList;

public class BodyList extends ArrayList<Body> implements Parcelable {
    public static final Creator<BodyList> CREATOR = new Creator<BodyList>() {
        @Override
        public BodyList createFromParcel(Parcel in) {
            return new BodyList(in);
        }

        @Override
        public BodyList[] newArray(int size) {
            return new BodyList[size];
        }
    };

    public BodyList() {
        super();
    }

    /**
     * The implicit super() call creates an empty list, and readTypedList then fills this same list
     * with each Body rebuilt by Body.CREATOR.
     */
    protected BodyList(Parcel in) {
        in.readTypedList(this, Body.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the list's size and then each element, in the layout readTypedList expects.
        dest.writeTypedList(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
