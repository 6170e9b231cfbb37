// Stands in for the app's backend: the config server (POST .../user.htm) and the ad picture
// (GET /ad.png) on a local HTTP server, and the API server's upload token (GET /api/storage/token)
// on a local HTTPS server for api.example, with the key that the build makes.
package com.lorrarex.pandora.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    private static final String JSON = "application/json; charset=utf-8";
    private static final File AD_IMAGE = new File("stubs/host/ad.png");

    /** The API's port: its URL names HTTPS on the default port. */
    public static final int API_PORT = 443;

    private final HttpServer server;
    private final HttpsServer apiServer;
    private volatile File configFile =
            new File(System.getProperty("backend.config", "stubs/host/config.json"));

    private BackendServer(HttpServer server, HttpsServer apiServer) {
        this.server = server;
        this.apiServer = apiServer;
    }

    /**
     * Starts the servers on 127.0.0.1: HTTP at the given port (the app's URLs name port 80) and
     * HTTPS at API_PORT.
     */
    public static BackendServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        HttpsServer apiServer = createHttps(API_PORT);
        BackendServer backend = new BackendServer(server, apiServer);
        server.createContext("/", backend::handle);
        apiServer.createContext("/", backend::handle);
        server.start();
        apiServer.start();
        return backend;
    }

    /**
     * An HTTPS server on 127.0.0.1, not yet started, with the key in the PKCS12 file named by
     * backend.keystore (password backend.storepass), made by the build for api.example.
     */
    public static HttpsServer createHttps(int port) throws IOException {
        char[] password = System.getProperty("backend.storepass", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            return server;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Makes user.htm answer the content of this file from now on. */
    public void useConfig(File file) {
        configFile = file;
    }

    public void stop() {
        server.stop(0);
        apiServer.stop(0);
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
        } else if (method.equals("GET") && path.equals("/api/storage/token")
                && exchange.getHttpContext().getServer() == apiServer) {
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
