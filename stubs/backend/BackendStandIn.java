/*
 * Stand-in for the SDK's backend, which can't be had here: a small HTTP server on this machine at the
 * LOCAL environment's address (http://localhost:8765). It serves the config JSON that it was given at
 * GET /config, keeps every body posted to /events and /attributes, answers events with an empty
 * object and attributes with its current config. Start it with
 *     java stubs/backend/BackendStandIn.java [config.json]
 * or from a test through start().
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendStandIn {

    public static final int PORT = 8765;

    private final HttpServer server;
    private volatile String config = null;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> attributes = new CopyOnWriteArrayList<>();

    public BackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/config", exchange -> {
            if (config == null) {
                answer(exchange, 404, "{}");
            } else {
                answer(exchange, 200, config);
            }
        });
        server.createContext("/events", exchange -> {
            events.add(read(exchange.getRequestBody()));
            answer(exchange, 200, "{}");
        });
        server.createContext("/attributes", exchange -> {
            attributes.add(read(exchange.getRequestBody()));
            answer(exchange, 200, config == null ? "{}" : config);
        });
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /** The bodies posted to /events, oldest first. */
    public List<String> getEvents() {
        return events;
    }

    /** The bodies posted to /attributes, oldest first. */
    public List<String> getAttributes() {
        return attributes;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        BackendStandIn standIn = new BackendStandIn();
        if (args.length > 0) {
            standIn.setConfig(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        }
        standIn.start();
        System.out.println("Backend stand-in listening on http://localhost:" + PORT);
    }
}
