package com.obvalin.metering.datastructure;

import com.google.android.gms.maps.model.LatLng;

/**
 * One row of DatabaseMM's current-path table: a path section from sLatLng to dLatLng with the
 * readings taken at its end.
 */
public class CurrentPathItem {

    public final long id;
    /**
     * -1 for a section of the raw path; otherwise the id of the section whose directions-API
     * path this row is part of.
     */
    public final long parentId;
    public final LatLng sLatLng;
    public final LatLng dLatLng;
    public final double displacement;
    public final int sectionIncomplete;
    /**
     * 1 when the section was replaced by a directions-API path (its points are child rows).
     */
    public final int googlePath;
    public final int acknowledged;
    public final long colTimestamp;
    public final int colIsMock;
    public final double colAccuracy;
    public final int colIsHighAccuracy;
    public final double colSpeed;
    public final double colAltitude;
    public final int colInternetAvailable;
    public final int colBatteryLevels;
    public final float colBearings;

    public CurrentPathItem(long id, long parentId, double sLat, double sLng, double dLat, double dLng,
                           double displacement, int sectionIncomplete, int googlePath, int acknowledged,
                           long timestamp, int isMock, double accuracy, int isHighAccuracy, double speed,
                           double altitude, int internetAvailable, int batteryLevel, float bearing) {
        this.id = id;
        this.parentId = parentId;
        this.sLatLng = new LatLng(sLat, sLng);
        this.dLatLng = new LatLng(dLat, dLng);
        this.displacement = displacement;
        this.sectionIncomplete = sectionIncomplete;
        this.googlePath = googlePath;
        this.acknowledged = acknowledged;
        this.colTimestamp = timestamp;
        this.colIsMock = isMock;
        this.colAccuracy = accuracy;
        this.colIsHighAccuracy = isHighAccuracy;
        this.colSpeed = speed;
        this.colAltitude = altitude;
        this.colInternetAvailable = internetAvailable;
        this.colBatteryLevels = batteryLevel;
        this.colBearings = bearing;
    }
}
