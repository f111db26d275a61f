/*
 * Parcelable model of a geocoding reply, filled by Gson from the results array: each Result holds
 * a Geometry, and each Geometry holds a Location. Gson sets the fields through their @Expose and
 * @SerializedName annotations. The Parcel constructors and writeToParcel methods carry the same
 * tree between components. At each level writeToParcel writes exactly one value and the Parcel
 * constructor reads that one value back, so the two sides must change together.
 */
package com.obvalin.utility.placeapi;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvalin.model.subtask.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a /geocode reply (PlaceDetails): results[].geometry.location {lat, lng}.
 */
public class Data implements Parcelable {

    /**
     * Null when the reply had no results key, or when a null list was parcelled; callers should
     * read it through getResults.
     */
    @Expose
    @SerializedName("results")
    private List<Result> results;

    public Data() {
    }

    protected Data(Parcel in) {
        // Reads what writeToParcel wrote: a typed list of Result, rebuilt by Result.CREATOR. A
        // list written as null comes back as null.
        results = in.createTypedArrayList(Result.CREATOR);
    }

    public static final Creator<Data> CREATOR = new Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel in) {
            return new Data(in);
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };

    public List<Result> getResults() {
        // For a null field a new empty list is returned, so adding to that list stores nothing in
        // this object.
        return results == null ? new ArrayList<>() : results;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(results);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written at any level, so no content flags are reported.
        return 0;
    }

    public static class Result implements Parcelable {

        @Expose
        @SerializedName("geometry")
        private Geometry geometry;

        public Result() {
        }

        protected Result(Parcel in) {
            // Rebuilt with Geometry's class loader. It mirrors writeToParcel, which writes only
            // the geometry.
            geometry = in.readParcelable(Geometry.class.getClassLoader());
        }

        public static final Creator<Result> CREATOR = new Creator<Result>() {
            @Override
            public Result createFromParcel(Parcel in) {
                return new Result(in);
            }

            @Override
            public Result[] newArray(int size) {
                return new Result[size];
            }
        };

        public Geometry getGeometry() {
            // May be null when the reply had no geometry key.
            return geometry;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(geometry, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    public static class Geometry implements Parcelable {

        @Expose
        @SerializedName("location")
        private Location location;

        public Geometry() {
        }

        protected Geometry(Parcel in) {
            // Read with Location's class loader. Location must be Parcelable, since writeToParcel
            // hands it to writeParcelable.
            location = in.readParcelable(Location.class.getClassLoader());
        }

        public static final Creator<Geometry> CREATOR = new Creator<Geometry>() {
            @Override
            public Geometry createFromParcel(Parcel in) {
                return new Geometry(in);
            }

            @Override
            public Geometry[] newArray(int size) {
                return new Geometry[size];
            }
        };

        public Location getLocation() {
            return location;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(location, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
