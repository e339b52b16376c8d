/*
 * Tracks the solutions kept on the device through a single instance created by initialize. The
 * list of data sets is saved as JSON after each change. Sync runs on LoaderTask's pool and writes
 * each file a scope takes into the data set's folder. Added and removed events go to one listener
 * list on the calling thread, and sync events go to another on the main thread. LoaderTask asks
 * this manager whether a request is cached.
 */
package com.quadarix.core;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the data sets (solutions kept on the device) in the app's shared preferences, and each data set's files in
 * a folder of its own under files/cache.
 */
public class MPDataSetCacheManager {
    private static final String TAG = "MPDataSetCacheManager";
    private static final String PREFS = "quadarix_datasets";
    private static final Gson gson = new Gson();
    /**
     * Null until initialize runs; persist reads it, so initialize must come first.
     */
    private static MPDataSetCacheManager instance;

    final Context context;
    /**
     * Copy-on-write, so the sync thread iterates over a snapshot while data sets are added or
     * removed.
     */
    private final List<MPDataSetCache> dataSets = new CopyOnWriteArrayList<>();
    private final List<MPDataSetCacheListener> listeners = new ArrayList<>();
    private final List<MPDataSetCacheListener> syncListeners = new ArrayList<>();

    private static class ListedFile {
        String name;
        long size;
    }

    private MPDataSetCacheManager(Context context) {
        this.context = context;
        // PREFS names both the preferences file and the key of the saved JSON array.
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREFS, null);
        if (saved != null) {
            dataSets.addAll(Arrays.asList(gson.fromJson(saved, MPDataSetCache[].class)));
        }
    }

    public static void initialize(Context context) {
        instance = new MPDataSetCacheManager(context.getApplicationContext());
    }

    public static MPDataSetCacheManager getInstance() {
        return instance;
    }

    static File cacheDir(Context context, String solutionId) {
        return new File(new File(context.getFilesDir(), "cache"), solutionId);
    }

    static void persist(Context context) {
        // The whole list is serialized each time, and apply writes it in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREFS, gson.toJson(instance.dataSets)).apply();
    }

    public void addDataSetWithCachingScope(String solutionId, MPDataSetCacheScope scope) {
        // A known solution id is ignored: nothing is saved and no ADDED event is sent.
        if (getDataSetByID(solutionId) != null) {
            return;
        }
        MPDataSetCache dataSet = new MPDataSetCache(solutionId, scope);
        dataSets.add(dataSet);
        persist(context);
        tell(listeners, dataSet, MPDataSetCacheListener.ADDED);
    }

    public void removeDataSetCache(MPDataSetCache dataSet) {
        // Removes the managed entry with the same id, which need not be the object passed. Only
        // the folder's direct files are deleted, and then the folder itself.
        dataSets.remove(getDataSetByID(dataSet.getSolutionId()));
        persist(context);
        File dir = cacheDir(context, dataSet.getSolutionId());
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
        tell(listeners, dataSet, MPDataSetCacheListener.REMOVED);
    }

    /**
     * @return a new list: changing it leaves the managed data sets as they are.
     */
    public List<MPDataSetCache> getManagedDataSets() {
        return new ArrayList<>(dataSets);
    }

    public MPDataSetCache getDataSetByID(String solutionId) {
        for (MPDataSetCache dataSet : dataSets) {
            if (dataSet.getSolutionId().equals(solutionId)) {
                return dataSet;
            }
        }
        return null;
    }

    /**
     * Downloads, off the main thread, the files each data set's scope takes; sync listeners hear of each data set on
     * the main thread when its sync has ended, whether or not it worked.
     */
    public void synchronizeDataSets(List<MPDataSetCache> dataSetsToSync) {
        LoaderTask.EXECUTOR.execute(() -> {
            for (MPDataSetCache dataSet : dataSetsToSync) {
                synchronize(dataSet);
                LoaderTask.onMain(() -> tell(syncListeners, dataSet, MPDataSetCacheListener.SYNCED));
            }
        });
    }

    /**
     * Sums the sizes the listing reports for the files taken, not the bytes written: with the
     * venues and route-layers files listed at 100 and 50, DETAILED records 150. A failure stops
     * the remaining downloads, keeps the files already written and leaves size and timestamp
     * unchanged.
     */
    private void synchronize(MPDataSetCache dataSet) {
        String baseUrl = UrlBuilder.backendUrl(context);
        String solutionId = dataSet.getSolutionId();
        try (InputStream in = LoaderTask.open(UrlBuilder.filesUrl(baseUrl, solutionId)).getInputStream()) {
            long size = 0;
            for (ListedFile file : gson.fromJson(LoaderTask.read(in), ListedFile[].class)) {
                if (dataSet.getScope().takes(file.name)) {
                    LoaderTask.download(LoaderTask.open(UrlBuilder.fileUrl(baseUrl, solutionId, file.name)), new File(cacheDir(context, solutionId), file.name));
                    size += file.size;
                }
            }
            dataSet.getCacheItem().syncSize = size;
            dataSet.getCacheItem().timestamp = System.currentTimeMillis();
            persist(context);
        } catch (IOException | JsonParseException e) {
            Log.w(TAG, "Sync of " + solutionId + " failed", e);
        }
    }

    public void addMPDataSetCacheListener(MPDataSetCacheListener listener) {
        listeners.add(listener);
    }

    public void addMPDataSetCacheSyncListener(MPDataSetCacheListener listener) {
        syncListeners.add(listener);
    }

    public void removeListeners() {
        listeners.clear();
        syncListeners.clear();
    }

    private static void tell(List<MPDataSetCacheListener> listeners, MPDataSetCache dataSet, int status) {
        // Iterates over a copy so a listener may change the list while it is being told.
        for (MPDataSetCacheListener listener : new ArrayList<>(listeners)) {
            listener.onDataSetStatusChanged(dataSet, status);
        }
    }
}
