/*
 * Callback for an OTP check: success carries a Task, failure carries nothing.
 */
package com.obvalin.listener;

import com.obvalin.model.Task;

public interface OtpListener {

    void onOtpSuccess(Task task);

    void onOtpFailure();
}
