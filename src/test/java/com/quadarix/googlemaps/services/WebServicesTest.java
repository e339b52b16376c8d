/*
 * Runs the Google directions and distance-matrix services against a local WebApiServer by swapping
 * the shared OkHttp client in HttpClient. Each request passes two interceptors: the first records
 * the URL the service built into sent, and Rewrite then redirects the request to the local server.
 * Tests can therefore assert query parameters and parsed answers together. await turns the
 * services' callbacks into a blocking call that returns result and error. The failure tests point
 * the client at extra servers that answer every path with a fixed code and body, and tearDown
 * stops those and restores a plain client so no test inherits another's routing.
 */
package com.quadarix.googlemaps.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quadarix.core.MPDirectionsConfig;
import com.quadarix.core.MPDistanceMatrixResponse;
import com.quadarix.core.MPPoint;
import com.quadarix.core.MPRoute;
import com.quadarix.core.errors.MIError;
import com.quadarix.googlemaps.services.directions.DirectionsService;
import com.quadarix.googlemaps.services.distancematrix.DistanceMatrixService;
import com.quadarix.stubs.Rewrite;
import com.quadarix.stubs.WebApiServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/** The Google web services through HttpClient's OkHttp client, rewritten to the web-API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
    /**
     * Fixed landmarks. Routes and matrix elements to or from COPENHAGEN are expected to come back
     * as ZERO_RESULTS.
     */
    private static final MPPoint WHITE_HOUSE = new MPPoint(38.89768, -77.03655), CAPITOL = new MPPoint(38.88986, -77.00908),
            LINCOLN = new MPPoint(38.88927, -77.05018), GOOGLEPLEX = new MPPoint(37.42199, -122.08405),
            COPENHAGEN = new MPPoint(55.6761, 12.5683);
    /**
     * One server for the whole class, started before the first test and stopped after the last.
     */
    private static WebApiServer server;
    /**
     * Extra servers made by reachServer during a test; tearDown stops each with no delay.
     */
    private final List<HttpServer> others = new ArrayList<>();
    /**
     * Overwritten by every request, so assertions read the parameters of the latest call only.
     */
    private HttpUrl sent;
    private Context context;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new WebApiServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        reach(server.url());
    }

    @After
    public void tearDown() {
        others.forEach(s -> s.stop(0));
        HttpClient.client = new OkHttpClient();
    }

    /**
     * OkHttp runs application interceptors in the order they are added, so the recording one sees
     * the request before Rewrite changes its target.
     */
    private void reach(String url) {
        HttpClient.client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    sent = chain.request().url();
                    return chain.proceed(chain.request());
                })
                .addInterceptor(new Rewrite(url)).build();
    }

    /** Sends every request to a server that answers all paths with code and body. */
    private void reachServer(int code, String body) throws IOException {
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // URL.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            // Writes the whole body and closes the exchange, so the client gets a complete
            // response for any path.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        s.start();
        others.add(s);
        reach("http://localhost:" + s.getAddress().getPort());
    }

    /**
     * Returns {result, error} from the first callback and fails the test if nothing arrives within
     * 10 seconds. The array is read only after the latch opens, so the callback's writes are
     * visible to this thread.
     */
    private static Object[] await(Consumer<BiConsumer<Object, Object>> call) throws InterruptedException {
        Object[] answer = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        call.accept((result, error) -> {
            answer[0] = result;
            answer[1] = error;
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return answer;
    }

    private Object[] route(String key, MPPoint to, MPDirectionsConfig config) throws InterruptedException {
        // a::accept adapts the BiConsumer to the service's listener type; the origin is
        // WHITE_HOUSE in every call.
        return await(a -> new DirectionsService(key, context).query(WHITE_HOUSE, to, config, a::accept));
    }

    private Object[] matrix(String key, List<MPPoint> origins, List<MPPoint> destinations) throws InterruptedException {
        // Passes empty lists and false for the remaining arguments, so only the points vary
        // between calls.
        return await(a -> new DistanceMatrixService(key, context)
                .getMatrix(origins, destinations, List.of(), List.of(), false, a::accept));
    }

    private static MPDirectionsConfig config(String mode) {
        MPDirectionsConfig config = new MPDirectionsConfig();
        config.setTravelMode(mode);
        return config;
    }

    @Test
    public void directionsGiveTheRouteWithTheConfigsSettings() throws InterruptedException {
        MPDirectionsConfig config = config("driving");
        // One hour ahead. It is sent as whole seconds, so 5,500 ms would become 5.
        Date departure = new Date(System.currentTimeMillis() + 3_600_000);
        config.setDeparture(departure);
        config.setAvoidWayTypes(List.of("tolls", "stairs", "ferries"));
        config.setTrafficModel("pessimistic");
        config.setUnits("imperial");
        MPRoute route = (MPRoute) route("key", CAPITOL, config)[0];
        assertEquals("driving", sent.queryParameter("mode"));
        assertEquals(Locale.getDefault().getLanguage(), sent.queryParameter("language"));
        assertEquals(String.valueOf(departure.getTime() / 1000), sent.queryParameter("departure_time"));
        // stairs is dropped from the avoid list, while tolls and ferries keep their order and are
        // joined with a pipe.
        assertEquals("tolls|ferries", sent.queryParameter("avoid"));
        assertEquals("pessimistic", sent.queryParameter("traffic_model"));
        assertEquals("imperial", sent.queryParameter("units"));

        MPRoute.Leg leg = route.getLegs().get(0);
        // The leg distance equals the great-circle distance within 1 m, and its first step is a
        // two-point line from start to end, which is how the local server answers.
        assertEquals(WHITE_HOUSE.distanceTo(CAPITOL), leg.getDistance().getValue(), 1);
        List<MPPoint> line = leg.getSteps().get(0).getGeometry();
        assertEquals(2, line.size());
        assertEquals(0, line.get(0).distanceTo(WHITE_HOUSE), 1);
        assertEquals(0, line.get(1).distanceTo(CAPITOL), 1);

        // A fresh config sets arrival and not departure, so only arrival_time is sent. With no
        // units set, the request falls back to metric.
        config = config("transit");
        config.setArrival(departure);
        config.setTransitModes(List.of("bus", "rail"));
        config.setTransitRoutingPreference("fewer_transfers");
        route("key", CAPITOL, config);
        assertEquals("transit", sent.queryParameter("mode"));
        assertEquals(String.valueOf(departure.getTime() / 1000), sent.queryParameter("arrival_time"));
        assertNull(sent.queryParameter("departure_time"));
        assertEquals("bus|rail", sent.queryParameter("transit_mode"));
        assertEquals("fewer_transfers", sent.queryParameter("transit_routing_preference"));
        assertEquals("metric", sent.queryParameter("units"));
    }

    @Test
    public void distanceMatrixGivesEveryOriginToEveryDestination() throws InterruptedException {
        MPDistanceMatrixResponse m = (MPDistanceMatrixResponse) await(a -> new DistanceMatrixService("key", context).getMatrix(
                List.of(WHITE_HOUSE, CAPITOL), List.of(LINCOLN, GOOGLEPLEX, COPENHAGEN), List.of("tolls", "stairs"), List.of(), false, a::accept))[0];
        // stairs is dropped here just as in directions.
        assertEquals("tolls", sent.queryParameter("avoid"));
        assertEquals(2, m.getRows().size());
        // Only the first two destinations are compared by distance; the third, COPENHAGEN, must
        // come back as ZERO_RESULTS in each row.
        List<MPPoint> origins = List.of(WHITE_HOUSE, CAPITOL), destinations = List.of(LINCOLN, GOOGLEPLEX);
        for (int o = 0; o < 2; o++) {
            List<MPDistanceMatrixResponse.Element> row = m.getRows().get(o).getElements();
            assertEquals(3, row.size());
            for (int d = 0; d < 2; d++)
                assertEquals(origins.get(o).distanceTo(destinations.get(d)), row.get(d).getDistance().getValue(), 1);
            assertEquals("ZERO_RESULTS", row.get(2).getStatus());
        }
    }

    /**
     * Passing the full message as the assertion text shows it when the prefix check fails.
     */
    private static void assertError(int code, String message, Object[] answer) {
        assertNull(answer[0]);
        MIError error = (MIError) answer[1];
        assertEquals(code, error.code);
        assertTrue(error.message, error.message.startsWith(message));
    }

    @Test
    public void directionsReportFailures() throws Exception {
        // An empty key is refused and an unreachable destination gives ZERO_RESULTS. Both use code
        // 3001, with the status at the start of the message.
        assertError(3001, "REQUEST_DENIED : You must use an API key", route("", CAPITOL, config("walking")));
        assertError(3001, "ZERO_RESULTS", route("key", COPENHAGEN, config("walking")));
        MPDirectionsConfig both = config("walking");
        both.setDeparture(new Date(System.currentTimeMillis() + 60_000));
        both.setArrival(new Date(System.currentTimeMillis() + 3_600_000));
        // Setting both departure and arrival makes query throw before any request is sent or any
        // callback runs.
        assertThrows(IllegalStateException.class,
                () -> new DirectionsService("key", context).query(WHITE_HOUSE, CAPITOL, both, (r, e) -> { }));
        // An HTTP 500 with an empty body is reported as 3001, with the status code at the start of
        // the message.
        reachServer(500, "");
        assertError(3001, "500", route("key", CAPITOL, config("walking")));
    }

    @Test
    public void distanceMatrixReportsFailures() throws Exception {
        assertError(3008, "REQUEST_DENIED: You must use an API key", matrix("", List.of(WHITE_HOUSE), List.of(CAPITOL)));
        // Each failed element adds its own status line, so two unreachable destinations give two
        // lines.
        assertError(3008, "ZERO_RESULTS: null\nZERO_RESULTS: null\n",
                matrix("key", List.of(COPENHAGEN), List.of(WHITE_HOUSE, GOOGLEPLEX)));
        // A 200 answer that is not JSON gives 3010 and not 3008.
        reachServer(200, "<html>Sign in</html>");
        assertError(3010, "", matrix("key", List.of(WHITE_HOUSE), List.of(CAPITOL)));
        reachServer(500, "");
        assertError(3008, "500", matrix("key", List.of(WHITE_HOUSE), List.of(CAPITOL)));
        // Removes and stops the 500 server at index 1 while the client still targets its port, so
        // no server answers. The error message then begins with 400.
        others.remove(1).stop(0);
        assertError(3008, "400", matrix("key", List.of(WHITE_HOUSE), List.of(CAPITOL)));
    }
}
