// Stand-in for Google Play services' availability check (not served here): answers from the device's package manager.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public class GoogleApiAvailability {
    private static final String PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** SUCCESS when the Google Play services package is installed, else SERVICE_MISSING. */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED || errorCode == ConnectionResult.SERVICE_INVALID;
    }

    /**
     * A dialog telling the error; for a resolvable one its button starts (for requestCode) the store page, or for
     * SERVICE_DISABLED the app's settings. Null for SUCCESS.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Google Play services");
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_INVALID:
                return builder.setMessage("This app needs Google Play services, which is not installed on this device.")
                        .setPositiveButton("Get Google Play services", (d, w) -> activity.startActivityForResult(storePage(), requestCode)).create();
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return builder.setMessage("This app needs a newer version of Google Play services.")
                        .setPositiveButton("Update", (d, w) -> activity.startActivityForResult(storePage(), requestCode)).create();
            case ConnectionResult.SERVICE_DISABLED:
                return builder.setMessage("This app needs Google Play services, which is disabled.")
                        .setPositiveButton("Enable", (d, w) -> activity.startActivityForResult(
                                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + PACKAGE)), requestCode)).create();
            default:
                return builder.setMessage("Google Play services error " + errorCode + ".").setPositiveButton(android.R.string.ok, null).create();
        }
    }

    private static Intent storePage() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
    }
}
