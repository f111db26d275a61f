/*
 * Callback pair for asynchronous results: success value or failure message.
 */
package com.obvalin.utility.apis;

public interface ApiCallBack<T> {
    void onDataObtained(T result);
    void onFailure(String message);
}
