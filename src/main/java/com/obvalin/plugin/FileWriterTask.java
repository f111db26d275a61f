/*
 * Appends text to a file on external storage in the background. It returns true only when the
 * append finished without an exception.
 */
package com.obvalin.plugin;

import android.os.AsyncTask;
import android.os.Environment;

import com.obvalin.appdata.Constants;
import com.obvalin.model.FileData;

import java.io.File;
import java.io.FileWriter;

public class FileWriterTask extends AsyncTask<FileData, Boolean, Boolean> {

    private final String TAG = this.getClass().getSimpleName();

    @Override
    protected Boolean doInBackground(FileData... fileData) {
        // Only the first FileData is written; calling execute with none throws
        // ArrayIndexOutOfBoundsException.
        return writeFile(fileData[0]);
    }

    private boolean writeFile(FileData fileData) {
        boolean isSuccess = false;
        final Constants.FileType fileType = fileData.type;
        try {
            File file = new File(getDirectory(fileType), fileData.name + fileType.extension);
            if (file.exists() || file.createNewFile()) {
                FileWriter fileWriter = new FileWriter(file, true);
                try {
                    // Each write starts with a newline, so a new file opens with an empty line and
                    // earlier content is never overwritten.
                    fileWriter.append("\n").append(fileData.content);
                    fileWriter.flush();
                } finally {
                    fileWriter.close();
                }
                isSuccess = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    private File getDirectory(Constants.FileType fileType) {
        File file = null;
        try {
            // The directory is the type's subfolder of Supervisor App on external storage. If
            // mkdirs fails, createNewFile throws and writeFile returns false.
            file = new File(Environment.getExternalStorageDirectory() + File.separator + "Supervisor App" + File.separator + fileType.directory);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }
}
