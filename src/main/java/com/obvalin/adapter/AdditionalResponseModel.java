package com.obvalin.adapter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Key/value rows of a task's additional info, as listed by AdditionalHistoryAdapter.
 */
public class AdditionalResponseModel {

    @Expose
    @SerializedName("data")
    private List<Datum> data;

    public List<Datum> getData() {
        return data == null ? new ArrayList<>() : data;
    }

    public static class Datum {

        @Expose
        @SerializedName("key")
        private String key;

        @Expose
        @SerializedName("value")
        private String value;

        /**
         * How value is shown: 1 task status code, 2 money amount, else as is.
         */
        @Expose
        @SerializedName("type")
        private int type;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public int getType() {
            return type;
        }
    }
}
