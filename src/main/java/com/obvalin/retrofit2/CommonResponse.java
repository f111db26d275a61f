package com.obvalin.retrofit2;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvalin.utility.Utils;

/**
 * The usual reply envelope: status and message (from {@link BaseResponse}), the payload in
 * {@code data} and the echoed {@code app_id}.
 */
public class CommonResponse extends BaseResponse {

    @Expose
    @SerializedName("data")
    private JsonElement data;

    @Expose
    @SerializedName("app_id")
    private String app_id;

    /**
     * @return the data as text: a string or number as it was sent, an object or array as JSON, or
     * null when there is no data
     */
    public String getData() {
        if (data == null || data.isJsonNull()) return null;
        if (data.isJsonPrimitive()) return data.getAsString();
        return data.toString();
    }

    /**
     * @return the data as plain Java objects (String, Double, Boolean, Map or List), or null
     */
    public Object getDataObject() {
        if (data == null || data.isJsonNull()) return null;
        return new Gson().fromJson(data, Object.class);
    }

    public <T> T toResponseModel(Class<T> tClass) {
        return new Gson().fromJson(data, tClass);
    }

    public String getAppId() {
        return Utils.assign(app_id);
    }
}
