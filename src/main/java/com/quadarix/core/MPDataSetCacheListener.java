/*
 * Status codes passed to onDataSetStatusChanged for added, removed and synced data sets.
 */
package com.quadarix.core;

public interface MPDataSetCacheListener {
    int ADDED = 0;
    int REMOVED = 1;
    int SYNCED = 2;

    void onDataSetStatusChanged(MPDataSetCache mpDataSetCache, int status);
}
