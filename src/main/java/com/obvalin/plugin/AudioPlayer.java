/*
 * Plays one audio clip at a time for an Activity, first making sure a local copy of the clip
 * exists. startPlayAudio hands the source and target paths to DownloadHelper, whose callbacks
 * start playback only while the app is in the foreground. startplay then prepares one shared
 * MediaPlayer on a background task. stopPlay releases that player and reset only stops it. The
 * getters read its state and fall back to 0 or false when there is no player or it throws.
 */
package com.obvalin.plugin;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import com.obvalin.activities.EditTaskActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.listener.OnAudioListener;
import com.obvalin.listener.OnDownloadListener;
import com.obvalin.utility.Log;

import java.io.File;

public class AudioPlayer {

    private MediaPlayer mediaPlayer;
    private String TAG = AudioPlayer.class.getName();
    private Activity activity;

    public AudioPlayer(Activity activity) {
        this.activity = activity;
    }

    /**
     * audioLocalPath goes to DownloadHelper as the download source and audioSavePathInDevice as
     * the file to write. If that file already exists, onDownloadComplete fires before this method
     * returns. If the device is offline, no callback fires at all.
     */
    public void startPlayAudio(final int playerCurrentPosition, final String audioLocalPath, final String audioSavePathInDevice,
                               final MediaPlayer.OnCompletionListener listener, final OnAudioListener onAudioListener) {
        final String mPath = audioLocalPath;
        new DownloadHelper(activity, mPath, audioSavePathInDevice, new OnDownloadListener() {
            @Override
            public void onDownloadStartListener() {
                if (AppManager.getInstance().getAppStatus() == Constants.AppStatus.IN_FOREGROUND) {
                    onAudioListener.onStartListener();
                }
            }

            @Override
            public void onDownloadComplete(File resultFile) {
                // In the background, playback of the downloaded file is skipped, but
                // onStatusListener still reports whether playback was attempted.
                boolean isForeground = AppManager.getInstance().getAppStatus() == Constants.AppStatus.IN_FOREGROUND;
                if (isForeground) {
                    startplay(playerCurrentPosition, resultFile.getAbsolutePath(), onAudioListener, listener);
                }
                if (onAudioListener != null) {
                    onAudioListener.onStatusListener(isForeground);
                }
            }

            @Override
            public void onDownloadFailed() {
                // On failure, playback falls back to audioLocalPath itself, the same source the
                // download was asked to fetch.
                boolean isForeground = AppManager.getInstance().getAppStatus() == Constants.AppStatus.IN_FOREGROUND;
                if (isForeground) {
                    startplay(playerCurrentPosition, audioLocalPath, onAudioListener, listener);
                }
                if (onAudioListener != null) {
                    onAudioListener.onStatusListener(isForeground);
                }
            }
        });
    }

    /**
     * The synchronized lock covers only the queuing of the Runnable. The player work runs later on
     * AsyncTask's background executor, so the listeners here are called off the main thread.
     */
    private synchronized void startplay(final int playerCurrentPosition, final String audioSavePathInDevice, final OnAudioListener onAudioListener, final MediaPlayer.OnCompletionListener listener) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer == null)
                        mediaPlayer = new MediaPlayer();
                    // A request made while audio is already playing is dropped. reset is needed
                    // before setDataSource because a reused player may already hold a source.
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.reset();
                        Log.e(TAG, audioSavePathInDevice);
                        mediaPlayer.setDataSource(audioSavePathInDevice);
                        mediaPlayer.prepare();
                        // Resumes from the saved position in milliseconds; for example, 15000
                        // starts playback 15 seconds in.
                        mediaPlayer.seekTo(playerCurrentPosition);
                        mediaPlayer.start();
                        // The completion listener and onMediaPlayerStarted are wired only for
                        // TaskDetailsActivity and EditTaskActivity hosts. Other activities get
                        // playback with no callbacks.
                        if (activity instanceof TaskDetailsActivity) {
                            mediaPlayer.setOnCompletionListener(listener);
                            if (onAudioListener != null)
                                onAudioListener.onMediaPlayerStarted();
                        }
                        if (activity instanceof EditTaskActivity) {
                            mediaPlayer.setOnCompletionListener(listener);
                            if (onAudioListener != null)
                                onAudioListener.onMediaPlayerStarted();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Even when preparing fails, those two hosts still get the completion listener
                    // attached to whatever player exists.
                    if (activity instanceof TaskDetailsActivity && mediaPlayer != null) {
                        mediaPlayer.setOnCompletionListener(listener);
                    }
                    if (activity instanceof EditTaskActivity && mediaPlayer != null) {
                        mediaPlayer.setOnCompletionListener(listener);
                    }
                }
            }
        });
    }

    /**
     * Queued on the same AsyncTask executor as startplay. The player is released and set to null,
     * so the next startplay builds a new one.
     */
    public synchronized void stopPlay() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying())
                            mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stops playback synchronously but keeps the player, so startplay can reset and reuse it.
     */
    public synchronized void reset() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying())
                mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isAudioPlaying() {
        boolean isPlaying = false;
        // Reads the field once into a local, so a concurrent stopPlay setting it to null cannot
        // cause a null dereference between the check and the call. An IllegalStateException from a
        // released player counts as not playing.
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            try {
                isPlaying = player.isPlaying();
            } catch (IllegalStateException e) {
                isPlaying = false;
            }
        }
        return isPlaying;
    }

    public int getDuration() {
        int mMaxDuration = 0;
        try {
            // An unknown duration of -1, a missing player or any exception all yield 0.
            if (mediaPlayer != null && mediaPlayer.getDuration() != -1) {
                mMaxDuration = mediaPlayer.getDuration();
            }
        } catch (Exception e) {
            mMaxDuration = 0;
        }
        return mMaxDuration;
    }

    public int getCurrentPosition() {
        int currentPosition = 0;
        try {
            if (mediaPlayer != null) {
                currentPosition = mediaPlayer.getCurrentPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {

        try {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(currentPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
