/*
 * Exercises the Mapbox distance-matrix service against a fresh local WebApiServer in each test.
 * The server is reached by swapping HttpClient's shared OkHttp client for one whose Rewrite
 * interceptor redirects requests there. matrix blocks until the service answers and stores the
 * answer through keep, so result and error hold the latest call's outcome. assertMatrix then
 * checks a full origins-by-destinations grid against great-circle distances.
 */
package com.quadarix.mapbox.services.distancematrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadarix.core.MPDistanceMatrixResponse;
import com.quadarix.core.MPPoint;
import com.quadarix.core.OnDistanceMatrixResultListener;
import com.quadarix.core.errors.MIError;
import com.quadarix.mapbox.services.HttpClient;
import com.quadarix.stubs.Rewrite;
import com.quadarix.stubs.WebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class DistanceMatrixServiceTest {
    private WebApiServer server;
    private MPDistanceMatrixResponse result;
    private MIError error;
    /**
     * matrixIsOriginsByDestinations uses only the first two origins, so its grid is 2 by 3 and not
     * square, which exposes swapped dimensions.
     */
    private final List<MPPoint> originPoints = Arrays.asList(new MPPoint(55.78, 12.52), new MPPoint(55.69, 12.60), new MPPoint(55.70, 12.61));
    private final List<MPPoint> destinationPoints = Arrays.asList(new MPPoint(55.79, 12.53), new MPPoint(55.68, 12.57), new MPPoint(55.40, 12.20));

    @Before
    public void start() throws Exception {
        server = new WebApiServer();
        server.start();
        // stop puts back a plain client, so this rewriting client never carries over into other
        // tests.
        HttpClient.client = new OkHttpClient.Builder().addInterceptor(new Rewrite(server.url())).build();
    }

    @After
    public void stop() {
        server.stop();
        HttpClient.client = new OkHttpClient();
    }

    /**
     * Both fields are overwritten on every answer, so a null result means the latest call returned
     * none.
     */
    private final OnDistanceMatrixResultListener keep = (r, e) -> {
        result = r;
        error = e;
    };

    private void matrix(String key, List<MPPoint> origins, List<MPPoint> destinations) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Copies the inputs into new ArrayLists so the fixture lists are never handed to the
        // service, and passes empty lists for the other two list arguments.
        new DistanceMatrixService(key).getMatrix(new ArrayList<>(origins), new ArrayList<>(destinations),
                new ArrayList<>(), new ArrayList<>(), false, (r, e) -> {
                    keep.onDistanceMatrixResult(r, e);
                    done.countDown();
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private void assertMatrix(List<MPPoint> origins, List<MPPoint> destinations) throws InterruptedException {
        matrix("token", origins, destinations);
        assertNull(error);
        assertEquals(origins.size(), result.getRows().size());
        for (int i = 0; i < origins.size(); i++) {
            List<MPDistanceMatrixResponse.Element> row = result.getRows().get(i).getElements();
            assertEquals(destinations.size(), row.size());
            for (int j = 0; j < destinations.size(); j++) {
                assertEquals("OK", row.get(j).getStatus());
                // Each element must be OK and within 1 m of the great-circle distance.
                assertEquals(origins.get(i).distanceTo(destinations.get(j)), row.get(j).getDistance().getValue(), 1);
            }
        }
    }

    @Test
    public void matrixIsOriginsByDestinations() throws Exception {
        assertMatrix(originPoints.subList(0, 2), destinationPoints);
    }

    @Test
    public void errorPaths() throws Exception {
        // No origins and an empty key each fail with 3008 and no result. A body cut off inside the
        // durations array fails to parse with 3010, and since no latch is used, that answer must
        // arrive before testHandleResponse returns.
        matrix("token", Collections.emptyList(), destinationPoints);
        assertNull(result);
        assertEquals(3008, error.code);
        matrix("", originPoints, destinationPoints);
        assertNull(result);
        assertEquals(3008, error.code);
        new DistanceMatrixService("token").testHandleResponse("{\"durations\": [", HttpURLConnection.HTTP_OK, keep);
        assertNull(result);
        assertEquals(3010, error.code);
    }
}
