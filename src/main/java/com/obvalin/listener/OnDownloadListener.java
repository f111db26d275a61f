/*
 * Reports that a download started, its finished file, or that it failed.
 */
package com.obvalin.listener;

import java.io.File;

public interface OnDownloadListener {

    void onDownloadStartListener();

    void onDownloadComplete(File file);

    void onDownloadFailed();
}
