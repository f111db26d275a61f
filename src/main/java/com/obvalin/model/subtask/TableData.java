package com.obvalin.model.subtask;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvalin.model.BodyList;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON of a Table custom field: columns (head) and rows of cells (body).
 */
public class TableData {

    @Expose
    @SerializedName("head")
    private List<Head> head = new ArrayList<>();

    /**
     * Public for Kotlin callers, which read it as a property (a generic getter is not one).
     * Every row is a BodyList, so it is at once a List&lt;Body&gt; and a BodyList.
     */
    @Expose
    @SerializedName("body")
    public List<BodyList> body = new ArrayList<>();

    @Expose
    @SerializedName("subHead")
    private JsonElement subHead;

    @Expose
    @SerializedName("other")
    private JsonElement other;

    public List<Head> getHead() {
        if (head == null) {
            head = new ArrayList<>();
        }
        return head;
    }

    /**
     * The rows, typed as the caller needs them: List&lt;List&lt;Body&gt;&gt; or List&lt;BodyList&gt;
     * (the elements are BodyList, which is both). The same list instance is returned, so edits
     * to cells show up in this object.
     */
    @SuppressWarnings("unchecked")
    public <T extends List<Body>> List<T> getBody() {
        if (body == null) {
            body = new ArrayList<>();
        }
        return (List<T>) (List<?>) body;
    }
}
