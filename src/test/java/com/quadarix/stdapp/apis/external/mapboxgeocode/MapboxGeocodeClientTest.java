/*
 * Runs MapboxGeocodeClient against a local WebApiServer from the stubs package. setUp starts the
 * server and builds the client. It then swaps the client's private okHttpClient, by reflection,
 * for one whose only interceptor is a Rewrite made from the server's url, and tearDown stops the
 * server. Each test makes an autocomplete, reverse geocode or place details call through call,
 * which turns the listener's answer into an array, and checks the results and status.
 */
package com.quadarix.stdapp.apis.external.mapboxgeocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.stdapp.apis.external.models.AutocompleteField;
import com.quadarix.stdapp.apis.external.models.AutocompleteParams;
import com.quadarix.stdapp.apis.external.models.GeocodeResult;
import com.quadarix.stdapp.apis.external.models.GeocodeResults;
import com.quadarix.stdapp.apis.external.models.ReverseGeocodeResult;
import com.quadarix.stubs.Rewrite;
import com.quadarix.stubs.WebApiServer;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapboxGeocodeClientTest {
    private WebApiServer server;
    private MapboxGeocodeClient client;

    @Before
    public void setUp() throws Exception {
        server = new WebApiServer();
        server.start();
        client = new MapboxGeocodeClient(RuntimeEnvironment.getApplication());
        // Looked up by name: renaming the client's okHttpClient field makes this throw
        // NoSuchFieldException and every test fail in setUp.
        Field http = MapboxGeocodeClient.class.getDeclaredField("okHttpClient");
        http.setAccessible(true);
        http.set(client, new OkHttpClient.Builder().addInterceptor(new Rewrite(server.url())).build());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs a call whose listener passes its answer on to the given consumer, and waits for that answer. */
    private static Object[] call(Consumer<BiConsumer<Object, Object>> job) throws InterruptedException {
        // Slot 0 takes the listener's first argument, the results; slot 1 takes its second, the
        // status, or null for the one-argument listeners.
        Object[] got = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        job.accept((a, b) -> {
            got[0] = a;
            got[1] = b;
            done.countDown();
        });
        // Fails the test after 10 seconds without an answer instead of letting it hang.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return got;
    }

    private Object[] suggest(String input) throws InterruptedException {
        // Language en and a fixed point in Copenhagen go with each suggestion request made here.
        AutocompleteParams params = new AutocompleteParams(input, "en", new MPLatLng(55.676, 12.568));
        return call(cb -> client.getAutoCompleteSuggestions(params, cb::accept));
    }

    private Object[] reverse(MPLatLng at) throws InterruptedException {
        // Reverse and details listeners take only the results, so the second slot is filled with
        // null.
        return call(cb -> client.getLatLngAddress(at, results -> cb.accept(results, null)));
    }

    private Object[] details(String id) throws InterruptedException {
        return call(cb -> client.getPlaceDetails(id, results -> cb.accept(results, null)));
    }

    @Test
    public void suggestionsAreTheMatchingPlaces() throws Exception {
        Object[] got = suggest("the");
        // Compared as sets, so the order of the suggestions is not checked.
        assertEquals(Set.of(
                new AutocompleteField("poi.little-mermaid", "The Little Mermaid", "Langelinie, 2100 København Ø, Denmark"),
                new AutocompleteField("poi.white-house", "The White House",
                        "1600 Pennsylvania Avenue NW, Washington, District of Columbia 20500, United States")),
                new HashSet<>((List<?>) got[0]));
        assertEquals("OK", got[1]);
        // The search text arrives whole, '&' and all.
        assertEquals(List.of(new AutocompleteField("poi.rosenborg", "Rosenborg Castle & Gardens",
                "Øster Voldgade 4A, 1350 København K, Denmark")), suggest("& Gardens")[0]);
    }

    @Test
    public void reverseGeocodingGivesTheNearestPlacesAddress() throws Exception {
        assertEquals(List.of(new ReverseGeocodeResult("Vesterbrogade 3, 1630 København V, Denmark", "Vesterbrogade 3")),
                reverse(new MPLatLng(55.6735, 12.5675))[0]);
    }

    @Test
    public void placeDetailsGiveIdAddressAndPosition() throws Exception {
        assertEquals(new GeocodeResults(List.of(new GeocodeResult("poi.googleplex", "1600 Amphitheatre Parkway",
                new MPLatLng(37.42199, -122.08405))), "OK"), details("poi.googleplex")[0]);
    }

    @Test
    public void unknownPlaceGivesNoResultsAndTheErrorStatus() throws Exception {
        // An unknown id gives an empty list, with "Not Found" in place of OK as the status.
        assertEquals(new GeocodeResults(List.of(), "Not Found"), details("poi.nowhere")[0]);
    }

    @Test
    public void unreachableServerGivesEmptyAnswers() throws Exception {
        // With the server stopped each call still answers, each in its own shape: suggestions give
        // an empty list and a status holding the ConnectException, reverse geocoding gives an
        // empty list, and place details give null rather than an empty GeocodeResults.
        server.stop();
        Object[] suggestions = suggest("the");
        assertEquals(List.of(), suggestions[0]);
        assertTrue((String) suggestions[1], ((String) suggestions[1]).contains("ConnectException"));
        assertEquals(List.of(), reverse(new MPLatLng(55.6735, 12.5675))[0]);
        assertNull(details("poi.googleplex")[0]);
    }
}
