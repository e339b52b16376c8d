package com.quadarix.core;

import android.content.Context;

import java.io.File;

/**
 * What a data set holds: its size on disk, the size its last sync expected from the backend's listing, and when it
 * was last synced.
 */
public class MPDataSetCacheItem {
    private final String solutionId;
    long syncSize;
    long timestamp;

    MPDataSetCacheItem(String solutionId) {
        this.solutionId = solutionId;
    }

    public long getCacheSize(Context context) {
        long size = 0;
        File[] files = MPDataSetCacheManager.cacheDir(context, solutionId).listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }

    public long getSyncSize() {
        return syncSize;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
