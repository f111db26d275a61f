/*
 * Extends the common response with an app_id that Gson maps from JSON; getAppId returns "" instead
 * of null when the id is missing or empty.
 */
package com.obvalin.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvalin.retrofit2.BaseResponse;

public class RealmResponse extends BaseResponse {
    @SerializedName("app_id")
    @Expose
    private String appId;

    public String getAppId() {
        if (appId == null || appId.isEmpty()) {
            return "";
        }
        return appId;
    }
}
