package com.obvalin.utility.apis;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the maps host's /directions (BaseModel.data is a {@link Data}).
 */
public class DirectionData {

    public static class Data {

        @Expose
        @SerializedName("paths")
        private List<Path> paths;

        public List<Path> getPaths() {
            return paths == null ? new ArrayList<>() : paths;
        }
    }

    public static class Path {

        /**
         * Encoded polyline (MapUtils.decodeDirectionsPolyline).
         */
        @Expose
        @SerializedName("points")
        private String points;

        /**
         * Length of the path in meters; 0 when the host did not compute it.
         */
        @Expose
        @SerializedName("distance")
        private double distance;

        public String getPoints() {
            return points;
        }

        public double getDistance() {
            return distance;
        }
    }
}
