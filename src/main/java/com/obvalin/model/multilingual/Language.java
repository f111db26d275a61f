/*
 * Holds one language entry parsed by Gson: its name, local name and code. It has only getters, so
 * each field holds the JSON value or null when the key is missing.
 */
package com.obvalin.model.multilingual;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Language {

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("local_name")
    @Expose
    private String localName;

    @SerializedName("code")
    @Expose
    private String code;

    public String getName() {
        return name;
    }

    public String getLocalName() {
        return localName;
    }

    public String getCode() {
        return code;
    }
}
