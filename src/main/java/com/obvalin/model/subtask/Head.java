/*
 * Reads one column definition of a table field from JSON, keeping each value as the text that was
 * sent. Only the type, required and app_side getters interpret that text: the type getter replaces
 * null with an empty string, and the other two turn codes into the flags checked before a cell is
 * edited or saved.
 */
package com.obvalin.model.subtask;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvalin.utility.Utils;

/**
 * One column of a Table custom field.
 */
public class Head {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("label")
    private String label;

    @Expose
    @SerializedName("display_name")
    private String displayName;

    /**
     * Cell type: text, number, phone, location or status.
     */
    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("arth")
    private String arth;

    @Expose
    @SerializedName("show")
    private String show;

    /**
     * Same codes as CustomField.app_side: 0 read only, 1 editable by the agent, 2 hidden.
     */
    @Expose
    @SerializedName("app_side")
    private String app_side;

    @Expose
    @SerializedName("required")
    private String required;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Null becomes an empty string, so callers can compare or switch on the type without a null
     * check.
     */
    public String getType() {
        return type == null ? "" : type;
    }

    public String getArth() {
        return arth;
    }

    public String getShow() {
        return show;
    }

    public int getApp_side() {
        return Utils.toInt(app_side);
    }

    public String getRequired() {
        return required;
    }

    /**
     * Both numeric and word forms count as required, so "1", "true" and "TRUE" all return true.
     */
    public boolean isMandatory() {
        return Utils.toInt(required) == 1 || "true".equalsIgnoreCase(required);
    }

    /**
     * Only app_side code 1 allows editing. Codes 0 and 2, and any other code, leave the cell
     * locked.
     */
    public boolean isEditable() {
        return getApp_side() == 1;
    }
}
