package com.obvalin.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * The app's key-value store: one SharedPreferences file ("obvalin_prefs"). Objects are kept as
 * Gson JSON. The typed getters also read a value stored under another type (a number saved as
 * text, an int read as a long) rather than failing.
 */
public class Prefs {

    private static final String FILE_NAME = "obvalin_prefs";
    private static Prefs instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    private Prefs(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Prefs with(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new Prefs(appContext);
        }
        return instance;
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void save(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void save(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void save(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public void save(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Saves a boxed String/Integer/Long/Float/Boolean under its own type, any other object as
     * JSON; null removes the key.
     */
    public void save(String key, Object value) {
        if (value == null) remove(key);
        else if (value instanceof String) save(key, (String) value);
        else if (value instanceof Integer) save(key, ((Integer) value).intValue());
        else if (value instanceof Long) save(key, ((Long) value).longValue());
        else if (value instanceof Float) save(key, ((Float) value).floatValue());
        else if (value instanceof Boolean) save(key, ((Boolean) value).booleanValue());
        else if (value instanceof Number) save(key, String.valueOf(value));
        else preferences.edit().putString(key, gson.toJson(value)).apply();
    }

    public String getString(String key, String defaultValue) {
        try {
            return preferences.getString(key, defaultValue);
        } catch (ClassCastException e) {
            return String.valueOf(preferences.getAll().get(key));
        }
    }

    public int getInt(String key, int defaultValue) {
        try {
            return preferences.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            Number number = toNumber(preferences.getAll().get(key));
            return number != null ? number.intValue() : defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            return preferences.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            Number number = toNumber(preferences.getAll().get(key));
            return number != null ? number.longValue() : defaultValue;
        }
    }

    public float getFloat(String key, float defaultValue) {
        try {
            return preferences.getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            Number number = toNumber(preferences.getAll().get(key));
            return number != null ? number.floatValue() : defaultValue;
        }
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            return preferences.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            Object value = preferences.getAll().get(key);
            if (value instanceof String) {
                if ("true".equalsIgnoreCase((String) value)) return true;
                if ("false".equalsIgnoreCase((String) value)) return false;
            }
            return defaultValue;
        }
    }

    /**
     * @return the object saved as JSON under the key, or null when there is none or it cannot be
     * read as {@code tClass}
     */
    public <T> T getObject(String key, Class<T> tClass) {
        String json = getString(key, null);
        if (json == null) return null;
        try {
            return gson.fromJson(json, tClass);
        } catch (Exception e) {
            Log.e("Prefs", "getObject " + key + ": " + e.getMessage());
            return null;
        }
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) return (Number) value;
        if (value instanceof String) {
            String text = ((String) value).trim();
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                try {
                    return Double.parseDouble(text);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return null;
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }
}
