/*
 * Serves canned HTTP answers on a loopback port chosen by the system, so tests can point the app
 * at local URLs and then check which paths it requested. answer registers a status, content type
 * and body for one exact path, url builds the address on the bound port, and close stops the
 * server. The responses map and the requests list are concurrent collections, so a test can change
 * answers and read requests while the server thread handles calls.
 */
package com.mivorio.dev137436.app218339;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server for tests: answers each path with the status, content type and body it was
 * given (404 for others) and records the paths asked for.
 */
final class TestServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, Object[]> responses = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path is recorded before lookup, including those answered with 404.
            requests.add(exchange.getRequestURI().getPath());
            final Object[] response = responses.get(exchange.getRequestURI().getPath());
            final byte[] body = response == null ? new byte[0] : (byte[]) response[2];
            if (response != null) {
                exchange.getResponseHeaders().set("Content-Type", (String) response[1]);
            }
            // A length of -1 tells HttpServer that no body follows. For an empty body this value
            // is needed, because 0 would mean chunked output.
            exchange.sendResponseHeaders(response == null ? 404 : (Integer) response[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    TestServer answer(final String path, final int status, final String contentType, final byte[] body) {
        // Positions 0, 1 and 2 hold the status, content type and body, matching the casts in the
        // handler. A later answer for the same path replaces the earlier one.
        responses.put(path, new Object[]{status, contentType, body});
        return this;
    }

    TestServer answer(final String path, final String contentType, final String body) {
        return answer(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
