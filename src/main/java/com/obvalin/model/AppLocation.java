/*
 * Holds one device location fix together with mock, GPS and internet flags and a battery level. It
 * can be built from an Android Location, stored to and restored from preferences, and passed
 * between components as a Parcel. The parcel constructor and writeToParcel must keep the same
 * field order. The preference save and load methods must keep the same keys. distanceTo turns both
 * ends back into Android Location objects to measure between them.
 */
package com.obvalin.model;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.utility.Prefs;

public class AppLocation implements Parcelable {

    /** Creates an empty location. */
    public AppLocation(){ }

    /**
     * Copies the fix's coordinates, accuracy, altitude and speed, but stamps the current system
     * time rather than the fix's own time. The mock, GPS and internet flags and the battery level
     * stay zero until set.
     */
    public AppLocation(Location location) {
        this.lat = location.getLatitude();
        this.lng = location.getLongitude();
        this.acc = location.getAccuracy();
        this.alt = location.getAltitude();
        this.tm_stmp = System.currentTimeMillis();
        this.spd = location.getSpeed();
    }

    /**
     * Reads fields in the same order writeToParcel writes them; reordering either side alone
     * shifts every later value.
     */
    private AppLocation(Parcel in) {
        tm_stmp = in.readLong();
        lat = in.readDouble();
        lng = in.readDouble();
        spd = in.readFloat();
        acc = in.readFloat();
        alt = in.readDouble();
        mock = in.readByte();
        gps = in.readByte();
        net = in.readByte();
        bat_lvl = in.readInt();
    }

    /**
     * Saves each field under its own key. The doubles are stored as raw IEEE 754 bit patterns in
     * longs because SharedPreferences has no double type. fromSharedPreferences reverses this with
     * Double.longBitsToDouble under the same keys.
     */
    public void saveToSharedPreferences(Context context) {
        Prefs.with(context).save("location_timestamp", tm_stmp);
        Prefs.with(context).save("location_latitude", Double.doubleToRawLongBits(lat));
        Prefs.with(context).save("location_longitude", Double.doubleToRawLongBits(lng));
        Prefs.with(context).save("location_speed", spd);
        Prefs.with(context).save("location_accuracy", acc);
        Prefs.with(context).save("location_altitude", Double.doubleToRawLongBits(alt));
        Prefs.with(context).save("location_mock", mock);
        Prefs.with(context).save("location_gps", gps);
        Prefs.with(context).save("location_internet", net);
        Prefs.with(context).save("battery_level", bat_lvl);
    }

    /**
     * Missing keys fall back to zero, and a zero bit pattern decodes to 0.0. A location that was
     * never saved therefore reads back at latitude 0.0, longitude 0.0 with timestamp 0. Flags are
     * read as ints and narrowed to bytes.
     */
    public static AppLocation fromSharedPreferences(Context context) {
        AppLocation appLocation = new AppLocation();

        appLocation.tm_stmp = Prefs.with(context).getLong("location_timestamp", 0L);
        appLocation.lat = Double.longBitsToDouble(Prefs.with(context).getLong("location_latitude", 0L));
        appLocation.lng = Double.longBitsToDouble(Prefs.with(context).getLong("location_longitude", 0L));
        appLocation.spd = Prefs.with(context).getFloat("location_speed", 0f);
        appLocation.acc = Prefs.with(context).getFloat("location_accuracy", 0f);
        appLocation.alt = Double.longBitsToDouble(Prefs.with(context).getLong("location_altitude", 0L));
        appLocation.mock = (byte) Prefs.with(context).getInt("location_mock", 0);
        appLocation.gps = (byte) Prefs.with(context).getInt("location_gps", 0);
        appLocation.net = (byte) Prefs.with(context).getInt("location_internet", 0);
        appLocation.bat_lvl = Prefs.with(context).getInt("battery_level", 0);

        return appLocation;
    }

    /**
     * Flags are kept as bytes where only 1 means true, so any other stored value reads as false.
     */
    public boolean isInternetAvailable() {
        return net == (byte) 1;
    }

    public void setIsInternetAvailable(boolean net) {
        this.net = net ? (byte) 1 : 0;
    }

    public int getBatteryLevel() {
        return this.bat_lvl;
    }

    public void setBatteryLevel(int bat_lvl) {
        this.bat_lvl = bat_lvl;
    }

    /**
     * Copies only latitude, longitude, accuracy and altitude. The provider string is just a label,
     * and time and speed are left unset.
     */
    private Location toLocation(String provider) {
        Location location = new Location(provider);
        location.setLatitude(this.lat);
        location.setLongitude(this.lng);
        location.setAccuracy(this.acc);
        location.setAltitude(this.alt);
        return location;
    }

    public boolean isHighAccuracy() {
        return gps == (byte) 1;
    }

    public void setIsHighAccuracy(boolean gps) {
        this.gps = gps ? (byte) 1 : 0;
    }

    public float getAccuracy() {
        return acc;
    }

    public void setAccuracy(float acc) {
        this.acc = acc;
    }

    public long getTimestamp() {
        return tm_stmp;
    }

    public void setTimestamp(long tm_stmp) {
        this.tm_stmp = tm_stmp;
    }

    public double getLatitude() {
        return lat;
    }

    public void setLatitude(double lat) {
        this.lat = lat;
    }

    public double getLongitude() {
        return lng;
    }

    public void setLongitude(double lng) {
        this.lng = lng;
    }

    public boolean isMock() {
        return mock == (byte) 1;
    }

    public void setIsMock(boolean isMock) {
        this.mock = isMock ? (byte) 1 : 0;
    }

    /**
     * The field order here must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(tm_stmp);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeFloat(spd);
        dest.writeFloat(acc);
        dest.writeDouble(alt);
        dest.writeByte(mock);
        dest.writeByte(gps);
        dest.writeByte(net);
        dest.writeInt(bat_lvl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppLocation> CREATOR = new Creator<AppLocation>() {
        @Override
        public AppLocation createFromParcel(Parcel in) {
            return new AppLocation(in);
        }

        @Override
        public AppLocation[] newArray(int size) {
            return new AppLocation[size];
        }
    };

    /**
     * Builds temporary Location objects for both ends and calls Location.distanceTo, which returns
     * meters as a float, widened here to double. For example, two identical coordinate pairs give
     * 0.0.
     */
    public double distanceTo(AppLocation dest) {
        Location source = this.toLocation("SOURCE");
        Location destination = dest.toLocation("DESTINATION");
        return source.distanceTo(destination);
    }

    public float getSpeed() {
        return spd;
    }

    public void setSpeed(float spd) {
        this.spd = spd;
    }

    public double getAltitude() {
        return alt;
    }

    public void setAltitude(double alt) {
        this.alt = alt;
    }

    public byte getMock() {
        return mock;
    }

    public byte getGps() {
        return gps;
    }

    /**
     * Returns the raw internet flag byte widened to int. It is 1 after
     * setIsInternetAvailable(true) and 0 after false.
     */
    public int getInternet() {
        return net;
    }

    /**
     * When built from a Location, tm_stmp holds epoch milliseconds from System.currentTimeMillis;
     * setTimestamp can overwrite it with any value.
     */
    private long tm_stmp;
    private double lat, lng;
    private transient float spd; // Excluded from serialization.
    private float acc;
    private double alt;
    private byte mock;
    private byte gps;
    private byte net;
    private int bat_lvl;
}
