/*
 * Callback for an FCM token request: either the received token or a failure.
 */
package com.obvalin.fcm;

public interface FCMTokenInterface {

    void onTokenReceived(String token);

    void onFailure();
}
