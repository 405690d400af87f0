/*
 * A stand-in for the radio station's Shoutcast server and the audio file host, which cannot be
 * reached from here. It runs on localhost for runs and tests and serves:
 *   GET /7.html      the Shoutcast status page, with the figures the caller set (or a bad page),
 *   GET /stream      the bytes of the audio file it was given,
 *   GET /remote.wav  a short audio file it was given;
 * anything else is 404.
 */
package com.elrebex.online13.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamServer {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile String statusPage = statusPage(0, 0, 0, 0, 0, 0, "");
    private volatile File streamFile;
    private volatile File remoteFile;

    private StreamServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on localhost; port 0 takes any free port. */
    public static StreamServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StreamServer stream = new StreamServer(http);
        http.createContext("/", stream::handle);
        http.setExecutor(stream.executor);
        http.start();
        return stream;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://localhost:port followed by the path. */
    public String url(String path) {
        return "http://localhost:" + port() + path;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void setStatus(int current, int online, int peak, int max, int unique, int bitrate,
                          String title) {
        statusPage = statusPage(current, online, peak, max, unique, bitrate, title);
    }

    /** The status page becomes an ordinary web page with no status figures. */
    public void setBadStatus() {
        statusPage = "<html><head><title>Radio</title></head>"
                + "<body><p>Welcome to the station.</p></body></html>";
    }

    public void setStreamFile(File file) {
        streamFile = file;
    }

    public void setRemoteFile(File file) {
        remoteFile = file;
    }

    private static String statusPage(int current, int online, int peak, int max, int unique,
                                     int bitrate, String title) {
        return "<html><body>" + current + "," + online + "," + peak + "," + max + "," + unique
                + "," + bitrate + "," + title + "</body></html>";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", new byte[0]);
            } else if ("/7.html".equals(path)) {
                send(exchange, 200, "text/html; charset=UTF-8",
                        statusPage.getBytes(StandardCharsets.UTF_8));
            } else if ("/stream".equals(path) && streamFile != null) {
                // Sends the whole file once with its length and then closes, unlike a live
                // Shoutcast stream, which keeps sending audio with no set end.
                send(exchange, 200, audioType(streamFile), Files.readAllBytes(streamFile.toPath()));
            } else if ("/remote.wav".equals(path) && remoteFile != null) {
                send(exchange, 200, "audio/wav", Files.readAllBytes(remoteFile.toPath()));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static String audioType(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".ogg")) return "audio/ogg";
        return "audio/mpeg";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
