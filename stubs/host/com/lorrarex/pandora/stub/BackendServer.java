// Stands in for the app's backend: the config server (POST .../user.htm), the API server's upload
// token (GET /api/storage/token) and the ad picture (GET /ad.png), on one local HTTP server.
package com.lorrarex.pandora.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public final class BackendServer {

    private static final String JSON = "application/json; charset=utf-8";
    private static final File AD_IMAGE = new File("stubs/host/ad.png");

    private final HttpServer server;
    private volatile File configFile =
            new File(System.getProperty("backend.config", "stubs/host/config.json"));

    private BackendServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on 127.0.0.1 at the given port (the app's URLs name port 80). */
    public static BackendServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendServer backend = new BackendServer(server);
        server.createContext("/", backend::handle);
        server.start();
        return backend;
    }

    /** Makes user.htm answer the content of this file from now on. */
    public void useConfig(File file) {
        configFile = file;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            body.readAllBytes();
        }
        try {
            route(exchange);
        } catch (IOException e) {
            reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("POST") && path.endsWith("/user.htm")) {
            reply(exchange, 200, JSON, Files.readAllBytes(configFile.toPath()));
        } else if (method.equals("GET") && path.equals("/api/storage/token")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            String json = "{\"meta\":{\"code\":1,\"desc\":\"ok\"},"
                    + "\"data\":{\"token\":\"" + token + "\"}}";
            reply(exchange, 200, JSON, json.getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && path.equals("/ad.png")) {
            reply(exchange, 200, "image/png", Files.readAllBytes(AD_IMAGE.toPath()));
        } else {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
