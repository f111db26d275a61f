/*
 * Map setup bundle: an int type plus nested settings for four map providers, all moved through one
 * Parcel. Each nested object is written with writeParcelable and read back with its own class
 * loader. The fixed order is type, then Google, HERE, Mapbox and Jungle.
 */
package com.obvalin.model.jungleworks;

import android.os.Parcel;
import android.os.Parcelable;

public class MapConfig implements Parcelable {
    public static final Creator<MapConfig> CREATOR = new Creator<MapConfig>() {
        @Override
        public MapConfig createFromParcel(Parcel in) {
            return new MapConfig(in);
        }

        @Override
        public MapConfig[] newArray(int size) {
            return new MapConfig[size];
        }
    };
    private int type;
    private HereMap hereMap;
    private JungleMap jungleMap;
    private GoogleMap googleMap;
    private MapBox mapBox;

    protected MapConfig(Parcel in) {
        type = in.readInt();
        // writeParcelable records a marker for a null object. Any of these four may therefore come
        // back null, so callers of the getters must check before use.
        googleMap = in.readParcelable(GoogleMap.class.getClassLoader());
        hereMap = in.readParcelable(HereMap.class.getClassLoader());
        mapBox = in.readParcelable(MapBox.class.getClassLoader());
        jungleMap = in.readParcelable(JungleMap.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeParcelable(googleMap, flags);
        dest.writeParcelable(hereMap, flags);
        dest.writeParcelable(mapBox, flags);
        dest.writeParcelable(jungleMap, flags);
    }

    public int getType() {
        return type;
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    public HereMap getHereMap() {
        return hereMap;
    }

    public MapBox getMapBox() {
        return mapBox;
    }

    public JungleMap getJungleMap() {
        return jungleMap;
    }
}
