package com.quadarix.stdapp.models;

import android.graphics.Bitmap;

/**
 * One entry of assets/quicklinks/poc_quicklinks.json. The icon fields are set by QuickLinksManager,
 * so Gson skips them (transient).
 */
public class PoCQuickLink {

    public String name;
    public String apiKey;
    /** The icon's file name, mapped to a drawable by QuickLinksManager. */
    public String icon;

    public transient int iconResId;
    public transient Bitmap iconBitmap;
}
