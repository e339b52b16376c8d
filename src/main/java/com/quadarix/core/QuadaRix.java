package com.quadarix.core;

import android.content.Context;

import com.quadarix.core.errors.MIError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Loads a solution (its venues and route layers) from the backend and keeps it for the map.
 */
public final class QuadaRix {
    private static String key;
    private static List<String> venueIds = Collections.emptyList();
    private static RouteLayerCollection routeLayers = new RouteLayerCollection();
    private static boolean loaded;
    static boolean venuesLoaded;
    private static MIError loadError;
    private static final List<OnQuadaRixReadyListener> waiting = new ArrayList<>();

    private QuadaRix() {
    }

    public static void load(Context context, String key, OnQuadaRixReadyListener listener) {
        load(context, key, Collections.emptyList(), listener);
    }

    /**
     * Answers once, on the main thread: null, or the first error of the loads.
     *
     * @param venueIds the venues to keep; an empty list keeps all.
     */
    public static void load(Context context, String key, List<String> venueIds, OnQuadaRixReadyListener listener) {
        QuadaRix.key = key;
        QuadaRix.venueIds = venueIds;
        loaded = false;
        waiting.add(listener);
        String baseUrl = UrlBuilder.backendUrl(context);
        WeakReference<Context> ref = new WeakReference<>(context.getApplicationContext());
        LoaderTask[] tasks = {new VenueCollectionTask(ref, baseUrl, key), new RouteLayerTask(ref, baseUrl, key, UrlBuilder.ROUTE_LAYERS)};
        int[] pending = {tasks.length};
        MIError[] firstError = {null};
        for (LoaderTask task : tasks) {
            task.execute((result, error) -> {
                if (error != null && firstError[0] == null) {
                    firstError[0] = new MIError(error.code, error.message);
                }
                if (task instanceof VenueCollectionTask) {
                    venuesLoaded = error == null;
                }
                if (task instanceof RouteLayerTask) {
                    routeLayers = RouteLayerCollection.merge(Arrays.asList((RouteLayerCollection) result));
                }
                if (--pending[0] == 0) {
                    loaded = true;
                    loadError = firstError[0];
                    List<OnQuadaRixReadyListener> answered = new ArrayList<>(waiting);
                    waiting.clear();
                    for (OnQuadaRixReadyListener waiter : answered) {
                        waiter.onQuadaRixReady(loadError);
                    }
                }
            });
        }
    }

    /**
     * Answers on the main thread when the current load has ended: right away if it has.
     */
    static void whenLoaded(OnQuadaRixReadyListener listener) {
        if (loaded) {
            listener.onQuadaRixReady(loadError);
        } else {
            waiting.add(listener);
        }
    }

    /**
     * @return the loaded venues of the current key that the load asked for.
     */
    public static List<MPVenue> getVenues() {
        List<MPVenue> venues = new ArrayList<>();
        MPVenueCollection collection = LoaderTask.venueCollections.get(key);
        if (collection != null) {
            for (MPVenue venue : collection.getVenues()) {
                if (venueIds.isEmpty() || venueIds.contains(venue.getId())) {
                    venues.add(venue);
                }
            }
        }
        return venues;
    }

    static RouteLayerCollection getRouteLayers() {
        return routeLayers;
    }
}
