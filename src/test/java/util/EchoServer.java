/*
 * Runs a loopback HTTP server on a port the OS picks, with one handler for every path. /missing
 * gets a bodiless 404, /bytes gets the bytes 0 to 255, and any other path gets its request
 * described as JSON. url builds addresses from the port actually bound, and close stops the
 * server, so tests can hold it in try-with-resources.
 */
package util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

/**
 * A local HTTP server for the HTTP utilities' tests: /missing answers 404, /bytes 256 bytes, anything
 * else a JSON echo of the request (method, path, headers asked for, body), with a Set-Cookie.
 */
public final class EchoServer implements AutoCloseable {

    private final HttpServer server;

    public EchoServer() throws IOException {
        // Port 0 lets the OS choose a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing")) {
                // A length of -1 sends no body, and returning here means the 404 carries no
                // Set-Cookie.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            } else if (path.equals("/bytes")) {
                // Each value from 0 to 255 appears once; the byte cast stores 128 to 255 as -128
                // to -1. No Content-Type header is set for this path.
                body = new byte[256];
                for (int i = 0; i < body.length; i++) {
                    body[i] = (byte) i;
                }
            } else {
                // String.valueOf turns an absent query or header into the text "null", so every
                // key is always present. The request body is decoded as UTF-8.
                body = new JSONObject().put("method", exchange.getRequestMethod()).put("path", path)
                        .put("query", String.valueOf(exchange.getRequestURI().getRawQuery()))
                        .put("contentType", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")))
                        .put("token", String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")))
                        .put("via", String.valueOf(exchange.getRequestHeaders().getFirst("Via")))
                        .put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            // Every 200 response carries the cookie, JSON or bytes.
            exchange.getResponseHeaders().add("Set-Cookie", "visit=1; Path=/");
            // The exact body length is sent, so the response is not chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url(String path) {
        // The port comes from the bound address, since the one asked for was 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
