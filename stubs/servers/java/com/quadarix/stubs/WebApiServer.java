// Stand-in for the Google Directions / Distance Matrix, Mapbox Matrix and Search Box web APIs (not reachable here):
// one local JDK HttpServer that answers from the request: straight routes (haversine distance, duration from the
// travel mode's speed, Google's encoded polyline), distance matrices, and a search over stubs/data/places.json.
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

public final class WebApiServer {
    private static final double EARTH_RADIUS = 6371008.8;
    private static final double NO_ROUTE_BEYOND = 5_000_000;
    private static final Map<String, Double> GOOGLE_SPEEDS =
            Map.of("walking", 1.4, "bicycling", 4.5, "driving", 13.9, "transit", 8.0);
    private static final double DRIVING_SPEED = 13.9;

    private record Reply(int code, Object body) {}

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
        String error = googleError(q, "origin", "destination");
        if (error != null) return googleFailure(error, "routes", List.of());
        double[] a = latLng(q.get("origin"), false), b = latLng(q.get("destination"), false);
        List<Object> waypoints = List.of(map("geocoder_status", a == null ? "ZERO_RESULTS" : "OK"),
                map("geocoder_status", b == null ? "ZERO_RESULTS" : "OK"));
        if (a == null || b == null || distance(a, b) > NO_ROUTE_BEYOND)
            return ok(map("geocoded_waypoints", waypoints, "routes", List.of(),
                    "status", a == null || b == null ? "NOT_FOUND" : "ZERO_RESULTS"));
        String points = encode(List.of(a, b));
        double d = distance(a, b);
        Object dist = distanceText(d, q), dur = duration(d / GOOGLE_SPEEDS.get(mode(q)));
        Object step = map("distance", dist, "duration", dur, "end_location", location(b),
                "html_instructions", "Head <b>" + compass(a, b) + "</b>", "polyline", map("points", points),
                "start_location", location(a), "travel_mode", mode(q).toUpperCase(Locale.ROOT));
        Object leg = map("distance", dist, "duration", dur, "end_address", addressAt(b), "end_location", location(b),
                "start_address", addressAt(a), "start_location", location(a), "steps", List.of(step),
                "traffic_speed_entry", List.of(), "via_waypoint", List.of());
        double[] ne = {Math.max(a[0], b[0]), Math.max(a[1], b[1])}, sw = {Math.min(a[0], b[0]), Math.min(a[1], b[1])};
        Object route = map("bounds", map("northeast", location(ne), "southwest", location(sw)),
                "copyrights", "Map data (local stand-in)", "legs", List.of(leg), "overview_polyline",
                map("points", points), "summary", "", "warnings", List.of(), "waypoint_order", List.of());
        return ok(map("geocoded_waypoints", waypoints, "routes", List.of(route), "status", "OK"));
    }

    // Google Distance Matrix API

    private Reply distanceMatrix(String path, Map<String, String> q) {
        String error = googleError(q, "origins", "destinations");
        if (error != null)
            return googleFailure(error, "destination_addresses", List.of(), "origin_addresses", List.of(), "rows",
                    List.of());
        List<double[]> origins = latLngs(q.get("origins")), destinations = latLngs(q.get("destinations"));
        List<Object> rows = new ArrayList<>();
        for (double[] a : origins) {
            List<Object> elements = new ArrayList<>();
            for (double[] b : destinations) {
                double d = a == null || b == null ? Double.NaN : distance(a, b);
                elements.add(Double.isNaN(d) ? map("status", "NOT_FOUND")
                        : d > NO_ROUTE_BEYOND ? map("status", "ZERO_RESULTS") :
                        map("distance", distanceText(d, q), "duration", duration(d / GOOGLE_SPEEDS.get(mode(q))),
                        "status", "OK"));
            }
            rows.add(map("elements", elements));
        }
        return ok(map("destination_addresses", addresses(destinations), "origin_addresses", addresses(origins),
                "rows", rows, "status", "OK"));
    }

    private static String googleError(Map<String, String> q, String from, String to) {
        if (blank(q.get("key")))
            return "You must use an API key to authenticate each request to Google Maps Platform APIs.";
        for (String p : List.of(from, to))
            if (blank(q.get(p))) return "Invalid request. Missing the '" + p + "' parameter.";
        if (q.containsKey("departure_time") && q.containsKey("arrival_time"))
            return "Invalid request. departure_time and arrival_time cannot both be specified.";
        return GOOGLE_SPEEDS.containsKey(mode(q)) ? null : "Invalid request. Invalid 'mode' parameter.";
    }

    private static String mode(Map<String, String> q) {
        return q.getOrDefault("mode", "driving");
    }

    private static Reply googleFailure(String message, Object... empty) {
        Map<String, Object> body = map(empty);
        body.put("error_message", message);
        body.put("status", message.startsWith("Invalid") ? "INVALID_REQUEST" : "REQUEST_DENIED");
        return ok(body);
    }

    private List<Object> addresses(List<double[]> points) {
        List<Object> list = new ArrayList<>();
        for (double[] p : points) list.add(p == null ? "" : addressAt(p));
        return list;
    }

    private String addressAt(double[] p) {
        Place near = nearby(p);
        return near != null ? near.fullAddress : String.format(Locale.ROOT, "%.6f,%.6f", p[0], p[1]);
    }

    private static Object distanceText(double meters, Map<String, String> q) {
        boolean imperial = "imperial".equals(q.get("units"));
        double big = imperial ? meters / 1609.344 : meters / 1000;
        String text = imperial && big < 0.1 ? Math.round(meters / 0.3048) + " ft"
                : !imperial && big < 1 ? Math.round(meters) + " m"
                : String.format(Locale.US, big < 100 ? "%.1f %s" : "%,.0f %s", big, imperial ? "mi" : "km");
        return map("text", text, "value", Math.round(meters));
    }

    private static Object duration(double seconds) {
        long s = Math.round(seconds), min = Math.max(1, Math.round(seconds / 60)), h = min / 60, days = h / 24;
        String text = days > 0 ? plural(days, "day") + (h % 24 > 0 ? " " + plural(h % 24, "hour") : "")
                : h > 0 ? plural(h, "hour") + (min % 60 > 0 ? " " + plural(min % 60, "min") : "")
                : plural(min, "min");
        return map("text", text, "value", s);
    }

    private static String plural(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s");
    }

    private static Object location(double[] p) {
        return map("lat", p[0], "lng", p[1]);
    }

    private static String compass(double[] a, double[] b) {
        double p1 = Math.toRadians(a[0]), p2 = Math.toRadians(b[0]), dl = Math.toRadians(b[1] - a[1]);
        double bearing = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
                Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
        String[] names = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
        return names[Math.floorMod(Math.round(bearing / 45), 8)];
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
        return ok(map("durations", durations, "distances", distances));
    }

    // Mapbox Search Box API

    private Reply searchBox(String path, Map<String, String> q) {
        if (blank(q.get("access_token"))) return new Reply(401, map("message", "Not Authorized - No Token"));
        if (path.equals("suggest")) {
            if (blank(q.get("q"))) return new Reply(400, map("message", "q is required"));
            double[] near = q.containsKey("proximity") ? latLng(q.get("proximity"), true) : null;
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

    /** The place within 100 m of p, if any (what an address lookup of p would find). */
    private Place nearby(double[] p) {
        Place near = nearest(p);
        return distance(p, near.at()) < 100 ? near : null;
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
