package com.obvalin.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();
    private static final String AUTHORITY = "com.supervisorapp.agent.provider";

    private static FileUtils instance;

    private FileUtils() {
    }

    public static synchronized FileUtils getInstance() {
        if (instance == null) instance = new FileUtils();
        return instance;
    }

    public void deleteFile(File file) {
        if (file != null) Utils.deleteFile(file);
    }

    /**
     * Opens the file in an app that can view its type, granting it read access.
     */
    public void openFile(Activity activity, File file) {
        if (activity == null || file == null || !file.exists()) {
            Log.e(TAG, "openFile: no file " + file);
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, file);
            String mimeType = Utils.getMimeType(file.getName());
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mimeType != null ? mimeType : "*/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            Log.e(TAG, "openFile: " + e.getMessage());
        }
    }
}
