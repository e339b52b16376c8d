package com.quadarix.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Addresses on the solution backend: {@code <base>/<key>/<file>}, and {@code <base>/<key>/files} for the listing of a
 * solution's files with their sizes.
 */
final class UrlBuilder {
    static final String VENUES = "venues.json";
    static final String ROUTE_LAYERS = "routelayers.json";

    private UrlBuilder() {
    }

    /**
     * The manifest's com.quadarix.core.BACKEND_URL meta-data. Robolectric leaves the application's own
     * ApplicationInfo without meta-data, so the package manager is asked then.
     */
    static String backendUrl(Context context) {
        Bundle metaData = context.getApplicationInfo().metaData;
        if (metaData == null) {
            try {
                metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return metaData.getString("com.quadarix.core.BACKEND_URL");
    }

    static String fileUrl(String baseUrl, String appKey, String file) {
        return baseUrl + "/" + appKey + "/" + file;
    }

    static String filesUrl(String baseUrl, String appKey) {
        return fileUrl(baseUrl, appKey, "files");
    }

    static String venuesUrl(String baseUrl, String appKey) {
        return fileUrl(baseUrl, appKey, VENUES);
    }

    static String routeLayersUrl(String baseUrl, String appKey, String file) {
        return fileUrl(baseUrl, appKey, file);
    }
}
