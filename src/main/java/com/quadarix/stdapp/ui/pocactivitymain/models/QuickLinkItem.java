/*
 * Mutable holder for one quick link: a name, an API key string, and an icon as a drawable resource
 * id and a bitmap, all set by the constructor.
 */
package com.quadarix.stdapp.ui.pocactivitymain.models;

import android.graphics.Bitmap;

public class QuickLinkItem {

    public String  name ;
    public String  apiKey  ;
    public int iconResId;
    public Bitmap iconBitmap;

    public QuickLinkItem(String name , String apiKey, int iconResId, Bitmap iconBitmap){
        this.name = name;
        this.apiKey = apiKey;
        this.iconResId = iconResId;
        this.iconBitmap = iconBitmap;
    }

}
