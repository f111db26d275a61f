/*
 * Returns UI text from a cached server translation map and falls back to the app's bundled string
 * resources.
 */
package com.obvalin.appdata;

import android.content.Context;

import com.obvalin.model.Translation;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import java.util.Map;

public class Restring {


    /**
     * Looks up the resource's entry name in the cached map, for example
     * failed_to_extract_login_data. A null, missing or empty value falls back to
     * context.getString, and a null context returns an empty string.
     */
    public static String getString(Context context, int resId) {
        if (context == null)
            return "";
        String key = context.getResources().getResourceEntryName(resId);
        Map<String, String> strings = getStrings(context);
        String value = strings != null ? strings.get(key) : "";
        return Utils.isEmpty(value) ? context.getString(resId) : value;
    }

    public static void saveStrings(final Context context, final Translation translations) {
        // Stores the whole translation object under the same key that getStrings reads.
        Prefs.with(context).save("strings_cache", translations);
    }

    private static Map<String, String> getStrings(final Context context) {
        Translation translation = Prefs.with(context).getObject("strings_cache", Translation.class);
        return translation == null ? null : translation.getMessages();
    }


}
