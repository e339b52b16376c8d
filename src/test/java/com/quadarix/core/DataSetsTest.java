/*
 * Tests the data set cache manager against the backend. A data set is added, the manager is
 * re-initialized to show that the set and its scope were persisted, and the set is synced at BASIC
 * and then DETAILED scope with the files on disk checked after each sync. It is then removed and
 * re-initialized again. Every listener appends to one shared status list, and the test pins the
 * exact order of the statuses received.
 */
package com.quadarix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class DataSetsTest extends BackendTest {

    @Test
    public void addPersistSyncAndRemove() throws Exception {
        List<Integer> statuses = new ArrayList<>();
        MPDataSetCacheManager manager = MPDataSetCacheManager.getInstance();
        manager.addMPDataSetCacheListener((dataSet, status) -> statuses.add(status));
        manager.addDataSetWithCachingScope("democampus", MPDataSetCacheScope.BASIC);
        // The size check right after shows that the getter hands out a copy: clearing it leaves
        // the manager's set in place.
        manager.getManagedDataSets().clear();
        assertEquals(1, manager.getManagedDataSets().size());

        // Re-initializing and fetching the instance again shows that the data set and its BASIC
        // scope were saved and reloaded.
        MPDataSetCacheManager.initialize(app);
        manager = MPDataSetCacheManager.getInstance();
        MPDataSetCache dataSet = manager.getDataSetByID("democampus");
        assertEquals(MPDataSetCacheScope.BASIC, dataSet.getScope());
        manager.addMPDataSetCacheListener((d, status) -> statuses.add(status));

        File dir = MPDataSetCacheManager.cacheDir(app, "democampus");
        sync(manager, dataSet, statuses);
        // At BASIC scope, the sync leaves exactly one file.
        assertArrayEquals(new String[]{"venues.json"}, dir.list());
        MPDataSetCacheItem item = dataSet.getCacheItem();
        // The recorded sync size equals the file's length on disk, and the reported cache size
        // equals that sync size.
        assertEquals(new File(dir, "venues.json").length(), item.getSyncSize());
        assertEquals(item.getSyncSize(), item.getCacheSize(app));

        // Widening the scope to DETAILED makes the next sync fetch routelayers.json as well.
        dataSet.setScope(app, MPDataSetCacheScope.DETAILED);
        sync(manager, dataSet, statuses);
        String[] files = dir.list();
        Arrays.sort(files);
        assertArrayEquals(new String[]{"routelayers.json", "venues.json"}, files);

        manager.removeDataSetCache(dataSet);
        // Removal deletes the data set's directory and, after the next re-initialize, its saved
        // entry.
        assertFalse(dir.exists());
        MPDataSetCacheManager.initialize(app);
        assertNull(MPDataSetCacheManager.getInstance().getDataSetByID("democampus"));
        // The four statuses in arrival order, collected from every listener across both syncs and
        // the removal.
        assertEquals(Arrays.asList(0, 2, 2, 1), statuses);
    }

    /**
     * Swaps in exactly two listeners, both appending to statuses, then syncs and waits for the
     * sync listener. Clearing the listeners first keeps earlier listeners from adding statuses
     * twice.
     */
    private static void sync(MPDataSetCacheManager manager, MPDataSetCache dataSet, List<Integer> statuses) throws Exception {
        CountDownLatch synced = new CountDownLatch(1);
        manager.removeListeners();
        manager.addMPDataSetCacheListener((d, status) -> statuses.add(status));
        manager.addMPDataSetCacheSyncListener((d, status) -> {
            statuses.add(status);
            synced.countDown();
        });
        manager.synchronizeDataSets(Collections.singletonList(dataSet));
        await(synced);
    }
}
