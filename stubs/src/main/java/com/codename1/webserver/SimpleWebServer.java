// Stand-in for com.codename1.webserver.SimpleWebServer (the Java SE side of the Codename One
// WebServer cn1lib, not served by any registry). Serves the files under a root folder over HTTP
// with the JDK's com.sun.net.httpserver, on 127.0.0.1.
package com.codename1.webserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

/** A static file server: GET/HEAD of /a/b answers with root/a/b (a folder with its index.html). */
public class SimpleWebServer {
    private final int port;
    private final Path root;
    private HttpServer server;

    public SimpleWebServer(int port, File root) {
        this.port = port;
        this.root = root.toPath().toAbsolutePath().normalize();
    }

    /** Binds the port and starts serving; a port that cannot be bound throws UncheckedIOException. */
    public synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.createContext("/", this::handle);
            s.start();
            server = s;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot serve " + root + " on port " + port, e);
        }
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized boolean isRunning() {
        return server != null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Path file = root.resolve("." + exchange.getRequestURI().getPath()).normalize();
            if (Files.isDirectory(file)) {
                file = file.resolve("index.html");
            }
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String type = Files.probeContentType(file);
            if (type == null) {
                type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            }
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            if ("HEAD".equals(method)) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        } finally {
            exchange.close();
        }
    }
}
