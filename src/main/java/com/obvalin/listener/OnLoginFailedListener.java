/*
 * Reports a failed login together with a code and a message.
 */
package com.obvalin.listener;

public interface OnLoginFailedListener {

    void onLoginFailed(int code, String message);
}
