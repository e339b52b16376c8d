// Stand-in for the QuadaRix solution backend (not reachable here): a local JDK HttpServer that serves each solution's
// files from stubs/data/solutions/<key>/ as GET /<key>/<file>, lists them with their sizes at GET /<key>/files,
// refuses keys it has no folder for (401), and honours If-Modified-Since (304) with Last-Modified from the file's mtime.
package com.quadarix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Binds an OS-chosen loopback port, so url() works once constructed and start() only begins
 * serving. Each request goes through handle, which checks the key, lists the folder's regular
 * files sorted, and serves only a name found in that list, so subfolders and deeper paths get 404.
 * Times are cut to whole seconds before the If-Modified-Since test, as HTTP dates carry no
 * fractions.
 */
public final class BackendStub {
    private final HttpServer server;
    private final Path solutions;

    public BackendStub() throws IOException {
        solutions = Paths.get(System.getProperty("stubs.dir", "stubs"), "data", "solutions");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public BackendStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Path dir = parts.length > 1 && parts[1].matches("[0-9a-zA-Z]+") ? solutions.resolve(parts[1]) : null;
        if (dir == null || !Files.isDirectory(dir)) {
            send(exchange, 401, "Unknown solution key");
            return;
        }
        List<Path> files;
        try (Stream<Path> list = Files.list(dir)) {
            files = list.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        if (parts.length == 3 && parts[2].equals("files")) {
            StringBuilder json = new StringBuilder("[");
            for (Path file : files) {
                json.append(json.length() > 1 ? "," : "").append("{\"name\":\"").append(file.getFileName())
                        .append("\",\"size\":").append(Files.size(file)).append('}');
            }
            send(exchange, 200, json.append(']').toString());
            return;
        }
        Path file = parts.length == 3 ? dir.resolve(parts[2]) : null;
        if (file == null || !files.contains(file)) {
            send(exchange, 404, "No such file");
            return;
        }
        Instant modified = Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.SECONDS);
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atZone(ZoneOffset.UTC)));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        try {
            if (since != null && !modified.isAfter(ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant())) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
        } catch (DateTimeParseException ignored) {
            // An unreadable date is no condition: the file is sent.
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
