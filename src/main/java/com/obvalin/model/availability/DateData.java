/*
 * Pairs a date string with a blocked flag; after construction only the date can be read back.
 */
package com.obvalin.model.availability;

public class DateData {
    private String date;
    private boolean isDayBlocked;

    public DateData(String date, boolean isDayBlocked){
        this.date = date;
        this.isDayBlocked = isDayBlocked;
    }

    public String getDate() {
        return date;
    }
}
