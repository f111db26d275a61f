/*
 * Records audio from the default source into a named file in the app's audio directory, and
 * launches a system picker for existing audio. getAudioFile builds the path and, when no recorder
 * exists, calls MediaRecorderReady to configure one. MediaRecorderReady in turn asks getAudioFile
 * for the output path, but the recorder is already set by then, so that inner call only returns
 * the path. Start, stop, pause and resume all print and swallow their exceptions.
 */
package com.obvalin.plugin;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;

import com.obvalin.appdata.Constants;
import com.obvalin.utility.Utils;

import java.io.File;

public class AudioRecorder {
    private String AudioSavePathInDevice = null;
    private MediaRecorder mediaRecorder;
    private boolean isFirstTime = true;
    private String TAG = AudioRecorder.class.getName();
    private Activity activity;

    public AudioRecorder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Any previous recorder is released first. The audio source is set before the output format,
     * and the format before the output file and encoder, as MediaRecorder expects. The resulting
     * settings are 65536 bits per second on two channels, AAC in an MPEG-4 container, written to a
     * file whose name ends in .mp3.
     */
    private void MediaRecorderReady(String mName) throws Exception {
        releaseMediaRecorder();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioEncodingBitRate(65536);
        mediaRecorder.setAudioChannels(2);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(getAudioFile(mName));
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    }

    public void pickAudio(int requestCode) {
        Intent intent = new Intent();
        // Uses ACTION_OPEN_DOCUMENT from KitKat onward and ACTION_GET_CONTENT before it. The
        // chosen file comes back to the activity's onActivityResult under requestCode.
        intent.setAction(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Builds a fresh recorder for mName on every call, so any earlier recorder is released and
     * recording restarts into that file.
     */
    public void startRecording(String mName) {
        try {
            MediaRecorderReady(mName);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pauseRecording(String mName) {
        try {
            // Pausing is done by stopping the recorder, which stays unreleased for resumeRecorder.
            mediaRecorder.stop();
            isFirstTime = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopRecording(String mName) {
        try {
            mediaRecorder.stop();
            isFirstTime = true;
            releaseMediaRecorder();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resumeRecorder() {
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            isFirstTime = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseMediaRecorder() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void prepareRecorder(String mName) {
        AudioSavePathInDevice = getAudioFile(mName);
        try {
            File audio = new File(AudioSavePathInDevice);
            if (!audio.exists()) {
                audio.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getAudioFile(String mName) {
        AudioSavePathInDevice = Utils.getDirectory(Constants.FileType.AUDIO_FILE) + File.separator + mName + ".mp3";
        try {
            if (!(new File(AudioSavePathInDevice).exists())) {
                (new File(AudioSavePathInDevice)).createNewFile();
            }
            if (mediaRecorder == null) {
                MediaRecorderReady(mName);
                mediaRecorder.prepare();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return AudioSavePathInDevice;
    }


}
