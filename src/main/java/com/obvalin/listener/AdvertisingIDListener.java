/*
 * Callback that receives a CommonParams.Builder once the value it waits for is available.
 */
package com.obvalin.listener;

import com.obvalin.retrofit2.CommonParams;

public interface AdvertisingIDListener {
    void onSuccess(CommonParams.Builder builder);
}
