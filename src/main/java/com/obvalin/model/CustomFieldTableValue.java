package com.obvalin.model;

/**
 * Value of a "location" cell of a table custom field; Gson writes it as {"add", "lat", "lng"}.
 * The coordinates may arrive as text or as numbers (a map Gson has already parsed), so the
 * constructor takes any object and keeps its text.
 */
public class CustomFieldTableValue {

    private String add;
    private String lat;
    private String lng;

    public CustomFieldTableValue(String add, Object lat, Object lng) {
        this.add = add;
        this.lat = lat == null ? null : String.valueOf(lat);
        this.lng = lng == null ? null : String.valueOf(lng);
    }

    public String getAdd() {
        return add;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }
}
