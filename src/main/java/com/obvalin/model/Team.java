/*
 * Names a team with a numeric id and parcels both, name first and then id; equality looks only at
 * the name.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Team implements Parcelable {
    @SuppressWarnings("unused")
    public static Creator<Team> CREATOR = new Creator<Team>() {

        @Override
        public Team createFromParcel(Parcel source) {
            return new Team(source);
        }

        @Override
        public Team[] newArray(int size) {
            return new Team[size];
        }
    };
    private String team_name;
    private int team_id;

    @SuppressWarnings("unused")
    public Team() {
    }

    /**
     * Reads the name and then the id, matching writeToParcel; a team written straight from the
     * no-arg constructor comes back with a null name and id 0.
     */
    private Team(Parcel parcel) {
        this.team_name = parcel.readString();
        this.team_id = parcel.readInt();
    }

    public String getTeam_name() {
        return team_name;
    }

    public int getTeam_id() {
        return team_id;
    }

    public void setTeam_name(String team_name) {
        this.team_name = team_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.team_name);
        dest.writeInt(this.team_id);
    }

    @Override
    public boolean equals(Object object) {
        // Compares names only, so two teams with the same name and different ids are equal; when
        // the argument is a Team and this name is null, the call throws NullPointerException.
        return object instanceof Team && this.team_name.equals(((Team) object).team_name);
    }

    @Override
    public int hashCode() {
        return team_name == null ? 0 : team_name.hashCode();
    }
}
