/*
 * Loads route layer data for an app key and a file name from a URL built from both values. The
 * JSON array of layers is parsed, from either a stream or a string, into a RouteLayerCollection.
 * The result is not marked for storing. Delivery passes the request URL and any error to the
 * shared dispatch.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

class RouteLayerTask extends LoaderTask {

    private final String fileName;

    /**
     * The subclass captures the generic array type, so the JSON parser knows to build a RouteLayer
     * array.
     */
    static class RouteLayerArrayToken extends TypeToken<RouteLayer[]> { }

    RouteLayerTask(WeakReference<Context> ref, String url, String appKey, String fileName) {
        super(ref, url, appKey);
        storeResult = false;
        requestCode = 1042;
        this.fileName = fileName;
        requestUrl = UrlBuilder.routeLayersUrl(baseUrl, appKey, fileName);
    }

    @Override
    protected void setKey(String key) {
        appKey = key;
        // The URL includes the key and the file name, so it is rebuilt whenever the key changes.
        requestUrl = UrlBuilder.routeLayersUrl(baseUrl, appKey, fileName);
    }

    @Override
    protected Object parseStream(InputStream in) throws IOException, JsonIOException, JsonSyntaxException {
        // A null parse result gives null rather than an empty collection, so callers must check
        // for it.
        RouteLayer[] result = (RouteLayer[]) MPJsonParser.parse(in, (new RouteLayerArrayToken()).getType());
        return result != null ? new RouteLayerCollection(result) : null;
    }

    @Override
    protected Object parseString(String str) throws IOException, JsonIOException, JsonSyntaxException {
        RouteLayer[] result = (RouteLayer[]) MPJsonParser.parse(str, (new RouteLayerArrayToken()).getType());
        return result != null ? new RouteLayerCollection(result) : null;
    }

    @Override
    protected void deliverResult(TaskError errorObject) {
        dispatchResult(requestUrl, errorObject);
    }
}
