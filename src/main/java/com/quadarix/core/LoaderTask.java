/*
 * Fetches requestUrl on a shared thread pool, parses the body through the subclass's parse methods
 * and posts the outcome to the listener on the main thread. execute starts run on the pool. run
 * chooses between the network body, a cached file and an error, then calls deliverResult on that
 * worker thread. dispatchResult is the helper that logs failures and posts storeCollection and the
 * listener call to the main thread. requestUrl must be set before execute, and result is written
 * on the worker and read on the main thread.
 */
package com.quadarix.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.quadarix.core.errors.MIError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads one file of a solution off the main thread and hands the parsed result to its listener on the main thread.
 * When the solution is a data set managed by {@link MPDataSetCacheManager}, the body is kept in the data set's cache
 * folder, revalidated with If-Modified-Since, and parsed from there when the backend cannot be reached.
 */
abstract class LoaderTask {
    private static final String TAG = "LoaderTask";
    /**
     * An unbounded cached pool, also used by the key validator and the data set sync.
     */
    static final Executor EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Venues loaded so far, by cache key. Only touched on the main thread.
     */
    static final Map<String, MPVenueCollection> venueCollections = new HashMap<>();

    interface OnLoadedListener {
        void onLoaded(Object result, TaskError error);
    }

    /**
     * Held weakly; once the context is gone, cacheFile returns null and the task loads without a
     * cache.
     */
    private final WeakReference<Context> contextRef;
    protected final String baseUrl;
    protected String appKey;
    protected String requestUrl;
    protected int requestCode;
    protected boolean storeResult;
    private OnLoadedListener listener;
    private Object result;

    LoaderTask(WeakReference<Context> ref, String url, String appKey) {
        contextRef = ref;
        baseUrl = url;
        this.appKey = appKey;
    }

    protected abstract void setKey(String key);

    protected abstract Object parseStream(InputStream in) throws IOException, JsonIOException, JsonSyntaxException;

    protected abstract Object parseString(String str) throws IOException, JsonIOException, JsonSyntaxException;

    protected abstract void deliverResult(TaskError errorObject);

    protected void storeCollection(Object o) {
    }

    String getCacheKey() {
        return appKey;
    }

    void execute(OnLoadedListener listener) {
        this.listener = listener;
        EXECUTOR.execute(this::run);
    }

    /**
     * A 304 parses the cached file, which can only happen when the header below was sent. Any
     * other non-200 status becomes an error with that status, and the cache is not read. A 200
     * parses the body directly, or first writes it to the cache file and parses it from there.
     */
    private void run() {
        File cache = cacheFile();
        TaskError error = null;
        try {
            HttpURLConnection connection = open(requestUrl);
            if (cache != null && cache.exists()) {
                // download set the file's modification time from Last-Modified, so the server gets
                // its own date back.
                connection.setRequestProperty("If-Modified-Since", DateFormats.formatRfc(cache.lastModified()));
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                result = parseString(read(cache));
            } else if (status != HttpURLConnection.HTTP_OK) {
                error = new TaskError(status, connection.getResponseMessage());
            } else if (cache == null) {
                try (InputStream in = connection.getInputStream()) {
                    result = parseStream(in);
                }
            } else {
                download(connection, cache);
                try (InputStream in = new FileInputStream(cache)) {
                    result = parseStream(in);
                }
            }
        } catch (IOException | JsonParseException e) {
            // For example, with no network the connection throws, the cached copy is parsed and
            // error stays null.
            error = loadCached(cache, e);
        }
        deliverResult(error);
    }

    /**
     * Returns null with result set when the cached file parses; otherwise returns NETWORK_ERROR
     * built from the original failure, not from the cache read.
     */
    private TaskError loadCached(File cache, Exception failure) {
        if (cache != null && cache.exists()) {
            try {
                result = parseString(read(cache));
                return null;
            } catch (IOException | JsonParseException ignored) {
            }
        }
        return new TaskError(MIError.NETWORK_ERROR, failure.toString());
    }

    private File cacheFile() {
        MPDataSetCacheManager manager = MPDataSetCacheManager.getInstance();
        Context context = contextRef.get();
        if (manager == null || context == null || manager.getDataSetByID(appKey) == null) {
            return null;
        }
        // The file is named after the last path segment: a requestUrl ending in "/a/venues" is
        // cached as venues in the data set's folder.
        return new File(MPDataSetCacheManager.cacheDir(context, appKey), requestUrl.substring(requestUrl.lastIndexOf('/') + 1));
    }

    protected void dispatchResult(String url, TaskError error) {
        if (error != null) {
            Log.w(TAG, "Request " + requestCode + " for " + url + " failed: " + error.code + " " + error.message);
        }
        onMain(() -> {
            // The collection is stored only on success with storeResult set, and before the
            // listener runs.
            if (error == null && storeResult && result != null) {
                storeCollection(result);
            }
            listener.onLoaded(result, error);
        });
    }

    static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    static void onMain(Runnable runnable) {
        // Posting runs the task later even when this is called on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Writes the body to the file and gives the file the Last-Modified time of the response.
     */
    static void download(HttpURLConnection connection, File file) throws IOException {
        // Makes the data set's folder on its first download. Without a parsable Last-Modified
        // header, the file keeps its write time.
        file.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        Date modified = DateFormats.parseDate(connection.getHeaderField("Last-Modified"));
        if (modified != null) {
            file.setLastModified(modified.getTime());
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
