/*
 * Audio callbacks: a start request, playing status, and the player having started.
 */
package com.obvalin.listener;

public interface OnAudioListener {

    void onStartListener();

    void onStatusListener(boolean isAudioPlaying);

    void onMediaPlayerStarted();
}
