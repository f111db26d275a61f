package com.obvalin.utility.apis;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvalin.retrofit2.CommonResponse;

/**
 * The map endpoints' reply: the common envelope (status, message, data) plus {@code ip} and
 * {@code metaInfo}.
 */
public class BaseModel extends CommonResponse {

    @Expose
    @SerializedName("ip")
    private String ip;
    @Expose
    @SerializedName("metaInfo")
    public Object metaInfo;

    public String getIp() {
        return ip;
    }

    public <T> T toResponseModelMetaInfo(Class<T> clazz) {
        return new Gson().fromJson(new Gson().toJson(metaInfo), clazz);
    }
}
