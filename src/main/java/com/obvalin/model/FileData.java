package com.obvalin.model;

import com.obvalin.appdata.Constants;

/**
 * Indicates the data of a file
 */
public class FileData {

    public String content;

    public String name;

    /**
     * The type of the file
     * Refer {@link Constants.FileType}
     */
    public Constants.FileType type;

}
