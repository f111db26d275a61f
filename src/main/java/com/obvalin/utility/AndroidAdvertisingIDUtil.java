package com.obvalin.utility;

import android.content.Context;

import com.obvalin.appdata.Dependencies;

import java.util.UUID;

/**
 * Stands in for an advertising-ID lookup: there is no advertising ID service here, so the id is
 * a random one made once per install (kept as the saved advertising id). Always answers, at once.
 */
public abstract class AndroidAdvertisingIDUtil {

    public abstract void onRetrievedID(String id, boolean isAdTrackingLimited);

    public abstract void onFailedToRetrieveID();

    public void getID(Context context) {
        String id = null;
        try {
            if (context != null) {
                id = Dependencies.getAdvertisingID(context);
                if (Utils.isEmpty(id)) {
                    id = UUID.randomUUID().toString();
                    Dependencies.saveAdvertisingID(context, id);
                }
            }
        } catch (Exception e) {
            Log.e("AndroidAdvertisingIDUtil", "getID: " + e.getMessage());
            id = null;
        }
        if (Utils.isEmpty(id)) onFailedToRetrieveID();
        else onRetrievedID(id, false);
    }
}
