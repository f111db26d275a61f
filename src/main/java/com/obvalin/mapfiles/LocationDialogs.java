/*
 * Shows two blocking alerts: one sends the user to the store to get Google Play services, the
 * other to the system location settings. Each dialog is kept in a field so that showing it again
 * first dismisses the copy still on screen, and only one of each kind is open per instance. Any
 * exception during building or showing is printed and swallowed.
 */
package com.obvalin.mapfiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

public class LocationDialogs {
    private AlertDialog googlePlayAlertDialog, locationAlertDialog;

    public void showGooglePlayErrorAlert(final Activity mContext) {
        try {
            // Dismissing the previous dialog before building a new one stops repeated calls from
            // stacking identical alerts.
            if (googlePlayAlertDialog != null && googlePlayAlertDialog.isShowing()) {
                googlePlayAlertDialog.dismiss();
            }
            AlertDialog.Builder googlePlayAlert = new AlertDialog.Builder(mContext);
            googlePlayAlert.setTitle("Google Play Services Error");
            // Not cancelable, so the user must choose OK or Cancel.
            googlePlayAlert.setCancelable(false);
            googlePlayAlert.setMessage("Google Play services not found or outdated. Please install Google Play Services?");
            googlePlayAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The market scheme opens the store app. If no activity can handle it, the
                        // catch retries with the web store page for the same package.
                        intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                    }
                }
            });
            googlePlayAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cancel finishes the activity, so the user cannot continue on that screen
                    // without Play services.
                    mContext.finish();
                }
            });
            googlePlayAlertDialog = googlePlayAlert.create();
            googlePlayAlertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLocationSettingsAlert(final Context mContext) {
        try {
            // The alert appears only when both the network and GPS providers are disabled; if
            // either one is on, nothing is shown.
            if (!((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    && !((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (locationAlertDialog != null && locationAlertDialog.isShowing()) {
                    locationAlertDialog.dismiss();
                }
                AlertDialog.Builder locationAlert = new AlertDialog.Builder(mContext);
                locationAlert.setTitle("Location Settings");
                // Non-cancelable with only a Settings button, so the dialog closes only after
                // sending the user to the location settings screen.
                locationAlert.setCancelable(false);
                locationAlert.setMessage("Location is not enabled. Do you want to enable it from settings menu?");
                locationAlert.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mContext.startActivity(intent);
                        dialog.dismiss();
                    }
                });
                locationAlertDialog = locationAlert.create();
                locationAlertDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
