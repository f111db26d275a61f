/*
 * Makes sure a file exists at outputFilePath, downloading it from downloadUrl with an HTTP GET
 * when it is missing, and reports the result through OnDownloadListener. All the work starts in
 * the constructor. An existing file is reported complete at once, and an offline device gets only
 * a snackbar with no callback. Otherwise DownloadingTask streams the response body to disk in the
 * background, and onPostExecute reports success or failure.
 */
package com.obvalin.plugin;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.listener.OnDownloadListener;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadHelper {

    /**
     * Logs under the inner task's class name.
     */
    private static final String TAG = DownloadingTask.class.getSimpleName();
    private String downloadUrl;
    private String outputFilePath;
    private OnDownloadListener onDownloadListener;

    DownloadHelper(Activity activity, String url, String outputFilePath, OnDownloadListener listener) {
        this.onDownloadListener = listener;
        this.downloadUrl = url;
        this.outputFilePath = outputFilePath;
        File file = new File(outputFilePath);
        if (file.exists()) {
            onDownloadListener.onDownloadComplete(file);
            Log.e(TAG, "File Already Available");
        } else {
            if (!NetworkUtils.isDeviceOnline(activity)) {
                Utils.snackBar(activity, Restring.getString(activity, R.string.not_connected_to_internet_text), 0);
            } else {
                new DownloadHelper.DownloadingTask().execute();
                onDownloadListener.onDownloadStartListener();
            }
        }
    }

    private class DownloadingTask extends AsyncTask<Void, Void, Void> {

        File outputFile = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpURLConnection urlConnection = null;
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                URL url = new URL(downloadUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                // A non-200 status is only logged and the code still tries to read the body. The
                // outcome then depends on whether getInputStream throws.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Server returned HTTP " + urlConnection.getResponseCode()
                            + " " + urlConnection.getResponseMessage());
                }
                outputFile = new File(outputFilePath);
                if (!outputFile.exists()) {
                    outputFile.createNewFile();
                    Log.e(TAG, "File Created");
                }
                // Opening without append truncates any bytes already in the file. The body is then
                // copied in 1024-byte chunks until read returns -1.
                fos = new FileOutputStream(outputFile);
                is = urlConnection.getInputStream();
                byte[] buffer = new byte[1024];
                int len1;
                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                }
                fos.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                // failure is reported once, from onPostExecute
                if (outputFile != null) {
                    // The partial file is deleted so the existing-file shortcut in the constructor
                    // cannot later mistake it for a complete download.
                    outputFile.delete();
                }
                outputFile = null;
                Log.e(TAG, "Download Error Exception " + e.getMessage());
            } finally {
                // Closing again here covers the exception path. Each close is guarded so that one
                // failure cannot skip the disconnect.
                try {
                    if (fos != null) fos.close();
                } catch (IOException ignored) {
                }
                try {
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // A non-null outputFile means the copy finished without an exception.
                if (outputFile != null) {
                    onDownloadListener.onDownloadComplete(outputFile);
                    Log.e(TAG, "Download Success");
                } else {
                    Log.e(TAG, "Download Failed");
                    onDownloadListener.onDownloadFailed();
                }

            } catch (Exception e) {
                // If onDownloadComplete itself throws, the listener also receives
                // onDownloadFailed, so it can see both callbacks for one download.
                e.printStackTrace();
                onDownloadListener.onDownloadFailed();
                Log.e(TAG, "Download Failed with Exception - " + e.getLocalizedMessage());
            }
            super.onPostExecute(result);
        }
    }
}
