package com.obvalin.retrofit2;

import com.google.gson.Gson;
import com.obvalin.utility.Utils;

public class APIError<T> extends DataConverter {

    private int statusCode;
    private String message;
    private int code;//used as the status code when statusCode is not set
    private String error;//alternate Error message if `message` is nil.
    private String error_message;//alternate Error message if both `message` and then the field `error` is nil.
    private String status;
    private String app_id;
    private T data;

    public APIError(int statusCode, String message, T data) {
        this.message = message;
        this.statusCode = statusCode;
        this.data = data;
    }

    public APIError(int statusCode, String message) {
        this.message = message;
        this.statusCode = statusCode;
    }

    /**
     * @return the status code.
     */
    public int getStatusCode() {
        if (statusCode == 0 && code != 0) return code;
        else if (statusCode == 0) statusCode = 900;
        return statusCode;
    }

    @Override
    Object dataObject() {
        return data;
    }


    public String getData() {
        return data.toString();
    }

    /**
     * @return error message
     */
    public String getMessage() {
        if (message == null && error != null) return error;
        else if (message == null && error_message != null) return error_message;
        else if (message == null) message = "Something went wrong. Please try again later";
        return message;
    }

    public boolean isEmptyObject() {
        return statusCode == 0 && code == 0 && message == null && error == null && error_message == null && status == null && data == null;
    }

    public String getAppId(){
        return Utils.assign(app_id);
    }
}
