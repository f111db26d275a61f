package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * An image, audio or signature custom-field change made offline, uploaded when the task syncs.
 * Queried by field name: data, jobId, insertId, serverInsertId.
 */
public class RealmCustomFields extends RealmObject {

    private String jobId;

    private String type;

    /**
     * Local file path of the image, audio or signature.
     */
    private String data;

    /**
     * Local id given when the row is made.
     */
    private String insertId;

    /**
     * Id the server gave the item, when there is one (deletions).
     */
    private String serverInsertId;

    private String caption;

    private String label;

    private String parentLabel;

    private String childLabel;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getInsertId() {
        return insertId;
    }

    public void setInsertId(String insertId) {
        this.insertId = insertId;
    }

    public String getServerInsertId() {
        return serverInsertId;
    }

    public void setServerInsertId(String serverInsertId) {
        this.serverInsertId = serverInsertId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getParentLabel() {
        return parentLabel;
    }

    public void setParentLabel(String parentLabel) {
        this.parentLabel = parentLabel;
    }

    public String getChildLabel() {
        return childLabel;
    }

    public void setChildLabel(String childLabel) {
        this.childLabel = childLabel;
    }
}
