package com.obvalin.model;

/**
 * A day of a calendar grid. Month is 0-based as in {@link java.util.Calendar}; a day created with
 * only its number (a filler day of the previous or next month) has month and year -1.
 */
public class DateItem {

    private final int day;
    private final int month;
    private final int year;

    private DateItem(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public static DateItem create(int day) {
        return new DateItem(day, -1, -1);
    }

    public static DateItem create(int day, int month, int year) {
        return new DateItem(day, month, year);
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
