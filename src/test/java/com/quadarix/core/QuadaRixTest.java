/*
 * Drives QuadaRix.load and MPApiKeyValidator against the inherited test backend, turning their
 * callbacks into plain return values. Each helper blocks on a latch until its callback fires, so
 * the tests can read results in order. Loads replace the venues and route layers that QuadaRix
 * holds, so each check reads what the last load left.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quadarix.core.errors.MIError;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class QuadaRixTest extends BackendTest {

    /**
     * Collects every error the listener gets, so a test sees both the outcome and how many
     * callbacks came. After the latch, the main looper is idled so that any work the load posted
     * to the main thread has run before the venues are read.
     */
    private List<MIError> load(String key, List<String> venueIds) throws InterruptedException {
        List<MIError> answers = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        OnQuadaRixReadyListener listener = error -> {
            answers.add(error);
            done.countDown();
        };
        if (venueIds == null) {
            QuadaRix.load(app, key, listener);
        } else {
            QuadaRix.load(app, key, venueIds, listener);
        }
        await(done);
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    private MIError validate(String key) throws InterruptedException {
        // The slot starts at a non-null error with code -1, so a null result can only come from
        // the callback.
        MIError[] answer = {new MIError(-1)};
        CountDownLatch done = new CountDownLatch(1);
        MPApiKeyValidator.checkAPIKeyValidity(key, error -> {
            answer[0] = error;
            done.countDown();
        });
        await(done);
        return answer[0];
    }

    @Test
    public void loadsSolutionWithItsVenuesAndRouteLayers() throws Exception {
        // A list holding one null means exactly one callback, reporting success.
        assertEquals(Collections.singletonList(null), load("democampus", null));
        List<MPVenue> venues = QuadaRix.getVenues();
        assertEquals(2, venues.size());
        MPVenue library = venues.get(1);
        assertEquals("Library", library.getName());
        assertEquals(1, library.getDefaultFloor());
        // Floor 1 of the second venue has a six-point outline.
        assertEquals(6, library.getFloors().get(1).getOutline().size());
        assertTrue(library.getBounds().contains(library.getBounds().getCenter()));
        // Obstacles are gathered per route type: stairs alone give 2, and adding wheelchair gives
        // 3.
        assertEquals(2, QuadaRix.getRouteLayers().findObstacles(Collections.singletonList("stairs")).size());
        assertEquals(3, QuadaRix.getRouteLayers().findObstacles(Arrays.asList("stairs", "wheelchair")).size());

        // A venue-ID list limits the load to those venues, so only one venue remains.
        assertEquals(Collections.singletonList(null), load("demoharbour", Collections.singletonList("dh-terminal")));
        assertEquals(1, QuadaRix.getVenues().size());
        assertEquals("Ferry Terminal", QuadaRix.getVenues().get(0).getName());
        // An empty ID list applies no filter, and both venues come back.
        assertEquals(Collections.singletonList(null), load("demoharbour", Collections.emptyList()));
        assertEquals(2, QuadaRix.getVenues().size());
        // A null error from the validator marks the key as valid.
        assertNull(validate("demoharbour"));
    }

    @Test
    public void refusesUnknownKeyAndReportsBackendDown() throws Exception {
        // The load and the validator both report an unknown key as 401.
        assertEquals(401, load("nosuchkey", null).get(0).code);
        assertEquals(401, validate("nosuchkey").code);
        backend.stop();
        // Once the backend is stopped, both paths answer NETWORK_ERROR instead.
        assertEquals(MIError.NETWORK_ERROR, load("democampus", null).get(0).code);
        assertEquals(MIError.NETWORK_ERROR, validate("democampus").code);

        // Bodies cut short: the sync ends and the load answers an error (the response, then the cached copy, fail to parse).
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", exchange -> {
            // The Content-Length matches the body, so the HTTP exchange completes and only the
            // JSON is broken.
            byte[] body = "[{\"id\": ".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        cut.start();
        // The backend address is read from this metadata entry, so the next requests go to the
        // truncating server.
        app.getApplicationInfo().metaData.putString("com.quadarix.core.BACKEND_URL", "http://127.0.0.1:" + cut.getAddress().getPort());
        MPDataSetCacheManager manager = MPDataSetCacheManager.getInstance();
        manager.addDataSetWithCachingScope("democampus", MPDataSetCacheScope.BASIC);
        CountDownLatch synced = new CountDownLatch(1);
        // The latch opens on the first sync status for any data set, whatever that status is.
        manager.addMPDataSetCacheSyncListener((dataSet, status) -> synced.countDown());
        manager.synchronizeDataSets(manager.getManagedDataSets());
        await(synced);
        // Both the fresh response and the cached copy fail to parse, so the load reports a
        // non-null error.
        assertNotNull(load("democampus", null).get(0));
        cut.stop(0);
    }

    @Test
    public void setKeyRebuildsTheUrlWithTheNewKey() {
        // The task is built for democampus. setKey must rewrite requestUrl as
        // base/key/venues.json.
        VenueCollectionTask task = new VenueCollectionTask(new WeakReference<>(app), backend.url(), "democampus");
        task.setKey("demoharbour");
        assertEquals(backend.url() + "/demoharbour/venues.json", task.requestUrl);
    }

    @Test
    public void mergeSkipsNulls() {
        RouteLayer stairs = new RouteLayer();
        stairs.types = Collections.singletonList("stairs");
        RouteLayerCollection one = new RouteLayerCollection(new RouteLayer[]{stairs});
        // Null entries are skipped, but duplicates are kept: the same collection merged twice
        // yields two stairs obstacles.
        RouteLayerCollection merged = RouteLayerCollection.merge(Arrays.asList(null, one, null, one));
        assertEquals(2, merged.findObstacles(Collections.singletonList("stairs")).size());
        // Merging an empty list gives a collection with no obstacles, not a failure.
        assertEquals(0, RouteLayerCollection.merge(Collections.emptyList()).findObstacles(Collections.singletonList("stairs")).size());
    }
}
