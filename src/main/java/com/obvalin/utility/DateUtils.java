package com.obvalin.utility;

import android.content.Context;

import com.obvalin.appdata.Dependencies;
import com.obvalin.model.DateItem;

import java.text.DateFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time helpers on SimpleDateFormat and Calendar.
 * <p>Formats: the app's date-time is "yyyy-MM-dd HH:mm:ss" (local), today's date from
 * {@link #getTodaysDate()} is "yyyy-MM-dd hh:mm aa" (date, time and AM/PM split by spaces), and
 * history timestamps are "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" (UTC on the server side). Text that
 * cannot be parsed is returned unchanged by the text-to-text methods. Months are 0-based, as in
 * {@link Calendar#MONTH}.</p>
 */
public class DateUtils {

    private static final String STANDARD_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String TODAY_FORMAT = "yyyy-MM-dd hh:mm aa";
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String[] KNOWN_FORMATS = {
            STANDARD_FORMAT, TODAY_FORMAT, ISO_FORMAT, "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"
    };

    private static DateUtils instance;

    private DateUtils() {
    }

    public static synchronized DateUtils getInstance() {
        if (instance == null) instance = new DateUtils();
        return instance;
    }

    /**
     * @return now as "yyyy-MM-dd hh:mm aa", e.g. "2024-03-05 09:41 AM"
     */
    public String getTodaysDate() {
        return getTodaysDate(TODAY_FORMAT);
    }

    public String getTodaysDate(String format) {
        return getFormattedDate(new Date(), format);
    }

    public String getTodaysDate(String format, Locale locale) {
        return getFormattedDate(new Date(), format, locale);
    }

    public String getFormattedDate(Date date, String format) {
        return getFormattedDate(date, format, Locale.ENGLISH);
    }

    public String getFormattedDate(Date date, String format, Locale locale) {
        if (date == null) return "";
        return new SimpleDateFormat(format, locale != null ? locale : Locale.getDefault()).format(date);
    }

    /**
     * Re-formats {@code date} from {@code fromFormat} to {@code toFormat} (English names).
     */
    public String parseDateAs(String date, String fromFormat, String toFormat) {
        return parseDateAs(date, fromFormat, toFormat, Locale.ENGLISH);
    }

    public String parseDateAs(String date, String fromFormat, String toFormat, Locale locale) {
        Date parsed = parse(date, fromFormat, TimeZone.getDefault());
        if (parsed == null) parsed = parseKnown(date, TimeZone.getDefault());
        return parsed == null ? date : getFormattedDate(parsed, toFormat, locale);
    }

    /**
     * Re-formats an app date-time ("yyyy-MM-dd HH:mm:ss" or another known form) to
     * {@code toFormat} in the app's language.
     */
    public String parseDateAs(String date, String toFormat, Context context) {
        return parseDateAs(date, toFormat, appLocale(context), context);
    }

    public String parseDateAs(String date, String toFormat, Locale locale, Context context) {
        Date parsed = parseKnown(date, TimeZone.getDefault());
        return parsed == null ? date : getFormattedDate(parsed, toFormat, locale);
    }

    /**
     * @return the app date-time ("yyyy-MM-dd HH:mm:ss" or another known form) as a Date, or now for a text it can't read
     */
    public Date getDate(String date, Context context) {
        Date parsed = parseKnown(date, TimeZone.getDefault());
        return parsed == null ? new Date() : parsed;
    }

    /**
     * A UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" time as local time in the same form.
     */
    public String convertToLocal(String utcDate) {
        Date parsed = parseKnown(utcDate, TimeZone.getTimeZone("UTC"));
        return parsed == null ? utcDate : format(parsed, ISO_FORMAT, TimeZone.getDefault());
    }

    /**
     * A UTC time in {@code format} as local "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" time.
     */
    public String convertToLocal(String utcDate, String format) {
        Date parsed = parse(utcDate, format, TimeZone.getTimeZone("UTC"));
        if (parsed == null) parsed = parseKnown(utcDate, TimeZone.getTimeZone("UTC"));
        return parsed == null ? utcDate : format(parsed, ISO_FORMAT, TimeZone.getDefault());
    }

    /**
     * A local "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" (or other known form) time as UTC
     * "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".
     */
    public String convertToUTC(String localDate) {
        Date parsed = parseKnown(localDate, TimeZone.getDefault());
        return parsed == null ? localDate : format(parsed, ISO_FORMAT, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Reads a UTC server time and shifts it to the zone {@code offsetMinutes} east of UTC: the
     * returned Date, formatted in the device's zone, shows that zone's wall-clock time.
     */
    public Date convertTimeIntoTimezone(String utcDate, long offsetMinutes, Context context) {
        Date parsed = parseKnown(utcDate, TimeZone.getTimeZone("UTC"));
        if (parsed == null) return null;
        long instant = parsed.getTime();
        long deviceOffset = TimeZone.getDefault().getOffset(instant);
        return new Date(instant + offsetMinutes * 60000L - deviceOffset);
    }

    public int get(Calendar calendar, int field) {
        return calendar.get(field);
    }

    /**
     * @return one item per day of the month, in order
     */
    public ArrayList<DateItem> getAllDatesInMonth(int month, int year) {
        ArrayList<DateItem> dates = new ArrayList<>();
        int days = getDaysCount(month, year);
        for (int day = 1; day <= days; day++) {
            dates.add(DateItem.create(day, month, year));
        }
        return dates;
    }

    public int getDaysCount(int month, int year) {
        return new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * @return the Monday of the week holding {@code date}, in the form {@code date} was given in
     */
    public String getMondayDate(String date) {
        String format = knownFormatOf(date);
        Date parsed = parseKnown(date, TimeZone.getDefault());
        if (parsed == null) return date;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parsed);
        int daysSinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DATE, -daysSinceMonday);
        return getFormattedDate(calendar.getTime(), format);
    }

    public String getPostSevenDate(String date) {
        return addDays(date, 7);
    }

    public String getPreSevenDate(String date) {
        return addDays(date, -7);
    }

    /**
     * @return the short English month name of {@code date}, e.g. "Mar"
     */
    public String getMonthByDate(String date) {
        Date parsed = parseKnown(date, TimeZone.getDefault());
        return parsed == null ? "" : getFormattedDate(parsed, "MMM", Locale.ENGLISH);
    }

    public String getYearByDate(String date) {
        Date parsed = parseKnown(date, TimeZone.getDefault());
        return parsed == null ? "" : getFormattedDate(parsed, "yyyy", Locale.ENGLISH);
    }

    public int getCurrentDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public int getCurrentMonth() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    public int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * @return the full English month name for a 0-based month, e.g. 2 gives "March"
     */
    public String getMonthForInt(int month) {
        String[] months = new DateFormatSymbols(Locale.ENGLISH).getMonths();
        return month >= 0 && month <= 11 ? months[month] : "";
    }

    /**
     * @return the time as "hh:mm AM/PM", e.g. (13, 5) gives "01:05 PM"
     */
    public String getTimeIn12Hours(int hour, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutes);
        return getFormattedDate(calendar.getTime(), "hh:mm aa", Locale.getDefault());
    }

    private String addDays(String date, int days) {
        String format = knownFormatOf(date);
        Date parsed = parseKnown(date, TimeZone.getDefault());
        if (parsed == null) return date;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parsed);
        calendar.add(Calendar.DATE, days);
        return getFormattedDate(calendar.getTime(), format);
    }

    private static Locale appLocale(Context context) {
        try {
            return Dependencies.getLocale(context);
        } catch (Exception e) {
            return Locale.getDefault();
        }
    }

    private static String format(Date date, String format, TimeZone timeZone) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }

    /**
     * Parses the whole of {@code text} with {@code format}; null if it does not fit.
     */
    private static Date parse(String text, String format, TimeZone timeZone) {
        if (text == null || format == null) return null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
            dateFormat.setTimeZone(timeZone);
            ParsePosition position = new ParsePosition(0);
            Date date = dateFormat.parse(text.trim(), position);
            return date != null && position.getIndex() == text.trim().length() ? date : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The first known format that reads the whole text, else the first that reads its start.
     */
    private static String knownFormatOf(String text) {
        if (text == null) return STANDARD_FORMAT;
        for (String format : KNOWN_FORMATS) {
            if (parse(text, format, TimeZone.getDefault()) != null) return format;
        }
        for (String format : KNOWN_FORMATS) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
            if (dateFormat.parse(text.trim(), new ParsePosition(0)) != null) return format;
        }
        return STANDARD_FORMAT;
    }

    private static Date parseKnown(String text, TimeZone timeZone) {
        if (text == null) return null;
        String format = knownFormatOf(text);
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        dateFormat.setTimeZone(timeZone);
        return dateFormat.parse(text.trim(), new ParsePosition(0));
    }
}
