/*
 * Loads the venue list for an app key from a URL built from that key. The JSON list of venues is
 * parsed, from either a stream or a string, into an MPVenueCollection, and the result is marked
 * for storing. Stored results go into the venueCollections map under the task's cache key and are
 * merged into any collection already held there.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

class VenueCollectionTask extends LoaderTask {

    static class VenueListToken extends TypeToken<ArrayList<MPVenue>> {
    }

    VenueCollectionTask(WeakReference<Context> ref, String url, String appKey) {
        super(ref, url, appKey);
        storeResult = true;
        requestCode = 1008;
        requestUrl = UrlBuilder.venuesUrl(baseUrl, this.appKey);
    }

    @Override
    protected void setKey(String appKey) {
        this.appKey = appKey;
        // The URL embeds the key, so it is rebuilt whenever the key changes; without this,
        // requests would still use the old key.
        requestUrl = UrlBuilder.venuesUrl(baseUrl, this.appKey);
    }

    @Override
    protected Object parseStream(InputStream in) throws IOException, JsonIOException, JsonSyntaxException {
        ArrayList<MPVenue> venues = (ArrayList<MPVenue>) MPJsonParser.parse(in, (new VenueListToken()).getType());
        // A null parse result gives null, not an empty collection.
        return venues != null ? new MPVenueCollection(venues) : null;
    }

    @Override
    protected Object parseString(String str) throws IOException, JsonIOException, JsonSyntaxException {
        ArrayList<MPVenue> venues = (ArrayList<MPVenue>) MPJsonParser.parse(str, (new VenueListToken()).getType());
        return venues != null ? new MPVenueCollection(venues) : null;
    }

    @Override
    protected void deliverResult(TaskError errorObject) {
        dispatchResult(requestUrl, errorObject);
    }

    @Override
    protected void storeCollection(Object o) {
        MPVenueCollection collection = (MPVenueCollection) o;
        String id = getCacheKey();
        // A later load for the same cache key merges into the existing collection instead of
        // replacing it.
        final MPVenueCollection existingCollection = venueCollections.get(id);
        if(existingCollection != null) {
            existingCollection.merge(collection);
        } else {
            venueCollections.put(id, collection);
        }
    }
}
