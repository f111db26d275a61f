package com.obvalin.utility.apis;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseModel {

    @Expose
    @SerializedName("status")
    private int status;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("ip")
    private String ip;
    @Expose
    @SerializedName("metaInfo")
    public Object metaInfo;
    @Expose
    @SerializedName("data")
    public Object data;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getIp() {
        return ip;
    }
    public <T> T toResponseModel(Class<T> clazz) {
       return new Gson().fromJson(new Gson().toJson(data), clazz);
    }
    public <T> T toResponseModelMetaInfo(Class<T> clazz) {
        return new Gson().fromJson(new Gson().toJson(metaInfo), clazz);
    }
}
