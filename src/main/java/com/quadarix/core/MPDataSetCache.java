package com.quadarix.core;

import android.content.Context;

/**
 * A solution whose data is kept on the device, and the scope of what is kept.
 */
public class MPDataSetCache {
    private final String solutionId;
    private MPDataSetCacheScope scope;
    private final MPDataSetCacheItem cacheItem;

    MPDataSetCache(String solutionId, MPDataSetCacheScope scope) {
        this.solutionId = solutionId;
        this.scope = scope;
        cacheItem = new MPDataSetCacheItem(solutionId);
    }

    public String getSolutionId() {
        return solutionId;
    }

    public MPDataSetCacheScope getScope() {
        return scope;
    }

    /**
     * Takes effect at the next sync.
     */
    public void setScope(Context context, MPDataSetCacheScope scope) {
        this.scope = scope;
        MPDataSetCacheManager.persist(context);
    }

    public MPDataSetCacheItem getCacheItem() {
        return cacheItem;
    }
}
