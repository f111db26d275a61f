/*
 * Runs downloads on the IntentService worker thread. getDownloadService packs a URL, a destination
 * folder and a file name into an Intent. onHandleIntent reads them back and passes them to
 * startDownload. startDownload deletes any existing .pdf at the target path and then queues a
 * system DownloadManager request that saves into the public external directory. If any step
 * throws, the URL goes to Utils.redirectUserToUrl with the AppManager's current activity.
 */
package com.obvalin.services;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.utility.FileUtils;
import com.obvalin.utility.Utils;

import java.io.File;

public class DownloadService extends IntentService {

    public DownloadService() {
        super(DownloadService.class.getSimpleName());
    }

    /**
     * The three extra keys must match the ones read back in onHandleIntent; a missing extra
     * arrives there as null.
     */
    public static Intent getDownloadService(Context context, String downloadPath, String destinationPath, String fileName) {
        return new Intent(context, DownloadService.class)
                .putExtra("download_path", downloadPath)
                .putExtra("destination_path", destinationPath)
                .putExtra("file_name", fileName);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startDownload(intent.getStringExtra("download_path"), intent.getStringExtra("destination_path"), intent.getStringExtra("file_name"));

    }

    private void startDownload(String url, String destinationPath, String fileName) {
        try {
            // Built by string concatenation, so destinationPath needs its own leading separator,
            // e.g. root "/storage/emulated/0" + "/Download" + "/" + "report" + ".pdf".
            File file = new File(Environment.getExternalStorageDirectory() + destinationPath + File.separator + fileName + ".pdf");
            // Clears an earlier copy at the same location before the new request is queued.
            FileUtils.getInstance().deleteFile(file);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle(getString(R.string.export_task) + " : " + fileName);
            request.setVisibleInDownloadsUi(true);
            // Resolves under the public directory named by destinationPath with the same fileName
            // + ".pdf" that was deleted above.
            request.setDestinationInExternalPublicDir(destinationPath, fileName + ".pdf");

            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // getSystemService may return null; then nothing is queued and the fallback below is
            // not used.
            if (downloadManager != null) {
                downloadManager.enqueue(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception, such as a malformed URL, the URL is handed to
            // Utils.redirectUserToUrl instead.
            Utils.redirectUserToUrl(AppManager.getInstance().getActivity(), url);
        }
    }
}
