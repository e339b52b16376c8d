// Stand-in for the Google Directions / Distance Matrix, Mapbox Matrix and Search Box web APIs (not reachable here):
// one local JDK HttpServer that answers from the request: straight routes (haversine distance, Google's encoded
// polyline), distance matrices (Mapbox's durations at a driving speed), and a search over stubs/data/places.json.
package com.quadarix.stubs;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * start() registers each API under its path prefix through on(), which decodes the query into a
 * map, hands the handler the path after that prefix, and writes the returned Reply as JSON with
 * its status; url() works only after start(). Every distance is haversine, and route pairs over
 * 5,000 km count as unroutable.
 */
public final class WebApiServer {
    private static final double EARTH_RADIUS = 6371008.8;
    private static final double NO_ROUTE_BEYOND = 5_000_000;
    private static final double DRIVING_SPEED = 13.9;

    private record Reply(int code, Object body) {}

    private static final Reply NO_KEY = ok(map("error_message",
            "You must use an API key to authenticate each request to Google Maps Platform APIs.",
            "status", "REQUEST_DENIED"));

    static final class Place {
        String id, name, address, street, fullAddress;
        double lat, lng;

        double[] at() {
            return new double[] {lat, lng};
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private final List<Place> places;
    private HttpServer server;

    public WebApiServer() throws IOException {
        Path file = Path.of(System.getProperty("stubs.dir", "stubs"), "data", "places.json");
        try (Reader in = Files.newBufferedReader(file)) {
            places = Arrays.asList(gson.fromJson(in, Place[].class));
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        on("/maps/api/directions/json", this::directions);
        on("/maps/api/distancematrix/json", this::distanceMatrix);
        on("/directions-matrix/v1/mapbox/", this::mapboxMatrix);
        on("/search/searchbox/v1/", this::searchBox);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private void on(String context, BiFunction<String, Map<String, String>, Reply> api) {
        server.createContext(context, ex -> {
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
            Reply r = api.apply(ex.getRequestURI().getPath().substring(context.length()), query);
            byte[] body = gson.toJson(r.body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(r.code, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
    }

    // Google Directions API

    private Reply directions(String path, Map<String, String> q) {
        if (blank(q.get("key"))) return NO_KEY;
        // Only "lat,lng" text is taken as a place; the real API also geocodes names and addresses,
        // which here end in NOT_FOUND.
        double[] a = latLng(q.get("origin"), false), b = latLng(q.get("destination"), false);
        if (a == null || b == null || distance(a, b) > NO_ROUTE_BEYOND)
            return ok(map("status", a == null || b == null ? "NOT_FOUND" : "ZERO_RESULTS"));
        Object step = map("polyline", map("points", encode(List.of(a, b))));
        // The leg carries only distance.value and one straight step, not the duration and text
        // fields Google sends.
        Object leg = map("distance", meters(distance(a, b)), "steps", List.of(step));
        return ok(map("routes", List.of(map("legs", List.of(leg))), "status", "OK"));
    }

    // Google Distance Matrix API

    private Reply distanceMatrix(String path, Map<String, String> q) {
        if (blank(q.get("key"))) return NO_KEY;
        // Elements carry no duration, and Google's origin_addresses and destination_addresses are
        // not sent; entries that are not coordinates give NOT_FOUND instead of being geocoded.
        List<double[]> destinations = latLngs(q.get("destinations"));
        List<Object> rows = new ArrayList<>();
        for (double[] a : latLngs(q.get("origins"))) {
            List<Object> elements = new ArrayList<>();
            for (double[] b : destinations) {
                double d = a == null || b == null ? Double.NaN : distance(a, b);
                elements.add(Double.isNaN(d) ? map("status", "NOT_FOUND")
                        : d > NO_ROUTE_BEYOND ? map("status", "ZERO_RESULTS")
                        : map("distance", meters(d), "status", "OK"));
            }
            rows.add(map("elements", elements));
        }
        return ok(map("rows", rows, "status", "OK"));
    }

    private static Object meters(double meters) {
        return map("value", Math.round(meters));
    }

    /** Google's encoded polyline algorithm (1e5 precision, zig-zag deltas in 5-bit chunks). */
    private static String encode(List<double[]> line) {
        StringBuilder s = new StringBuilder();
        long[] last = {0, 0};
        for (double[] p : line) {
            for (int i = 0; i < 2; i++) {
                long e = Math.round(p[i] * 1e5), v = e - last[i] < 0 ? ~((e - last[i]) << 1) : (e - last[i]) << 1;
                last[i] = e;
                for (; v >= 0x20; v >>= 5) s.append((char) ((0x20 | (v & 0x1f)) + 63));
                s.append((char) (v + 63));
            }
        }
        return s.toString();
    }

    // Mapbox Matrix API (driving profile)

    private Reply mapboxMatrix(String path, Map<String, String> q) {
        if (blank(q.get("access_token"))) return new Reply(401, map("message", "Not Authorized - No Token"));
        List<double[]> points = new ArrayList<>();
        for (String c : path.substring(path.indexOf('/') + 1).split(";")) points.add(latLng(c, true));
        List<Object> durations = new ArrayList<>(), distances = new ArrayList<>();
        for (String s : q.get("sources").split(";")) {
            List<Double> durationRow = new ArrayList<>(), distanceRow = new ArrayList<>();
            for (String t : q.get("destinations").split(";")) {
                double d = distance(points.get(Integer.parseInt(s)), points.get(Integer.parseInt(t)));
                durationRow.add(d > NO_ROUTE_BEYOND ? null : Math.round(d / DRIVING_SPEED * 10) / 10.0);
                distanceRow.add(d > NO_ROUTE_BEYOND ? null : Math.round(d * 10) / 10.0);
            }
            durations.add(durationRow);
            distances.add(distanceRow);
        }
        // Distances are always sent, while the real API returns them only when the annotations
        // parameter asks for them; its code, sources and destinations fields are not sent here.
        return ok(map("durations", durations, "distances", distances));
    }

    // Mapbox Search Box API

    private Reply searchBox(String path, Map<String, String> q) {
        if (blank(q.get("access_token"))) return new Reply(401, map("message", "Not Authorized - No Token"));
        if (path.equals("suggest")) {
            if (blank(q.get("q"))) return new Reply(400, map("message", "q is required"));
            double[] near = q.containsKey("proximity") ? latLng(q.get("proximity"), true) : null;
            // A case-insensitive substring test on the name stands in for the service's fuzzy
            // search, and the session_token the service requires is not checked.
            List<Place> found = new ArrayList<>();
            for (Place p : places)
                if (p.name.toLowerCase(Locale.ROOT).contains(q.get("q").toLowerCase(Locale.ROOT))) found.add(p);
            if (near != null) found.sort(Comparator.comparingDouble(p -> distance(near, p.at())));
            List<Object> suggestions = new ArrayList<>();
            for (Place p : found) suggestions.add(properties(p));
            return ok(map("suggestions", suggestions));
        }
        if (path.equals("reverse"))
            return ok(features(nearest(latLng(q.get("latitude") + "," + q.get("longitude"), false))));
        for (Place p : places)
            if (path.equals("retrieve/" + p.id)) return ok(features(p));
        return new Reply(404, map("message", "Not Found"));
    }

    private Object features(Place p) {
        Object feature = map("type", "Feature", "geometry", map("type", "Point", "coordinates", List.of(p.lng, p.lat)),
                "properties", properties(p));
        return map("type", "FeatureCollection", "features", List.of(feature));
    }

    private static Map<String, Object> properties(Place p) {
        String rest = p.fullAddress.startsWith(p.address + ", ")
                ? p.fullAddress.substring(p.address.length() + 2) : p.fullAddress;
        return map("name", p.name, "mapbox_id", p.id, "address", p.address, "full_address", p.fullAddress,
                "place_formatted", rest, "context", map("address", map("street_name", p.street)));
    }

    // shared

    private Place nearest(double[] p) {
        return places.stream().min(Comparator.comparingDouble(x -> distance(p, x.at()))).get();
    }

    /** Haversine great-circle distance in metres between two [lat, lng] points. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(Math.min(1, h)));
    }

    /** Parses "lat,lng" (or "lng,lat" when lngFirst) into [lat, lng]; null when not a valid coordinate. */
    private static double[] latLng(String text, boolean lngFirst) {
        String[] parts = text.split(",");
        try {
            if (parts.length != 2) return null;
            double lat = Double.parseDouble(parts[lngFirst ? 1 : 0]), lng = Double.parseDouble(parts[lngFirst ? 0 : 1]);
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] {lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<double[]> latLngs(String text) {
        List<double[]> list = new ArrayList<>();
        for (String s : text.split("\\|")) list.add(latLng(s, false));
        return list;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
