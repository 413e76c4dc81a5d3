/*
 * Serves in-memory byte arrays over HTTP on loopback for tests. add registers a body and content
 * type per path, url builds addresses with the port picked at creation, and close stops the
 * server. One handler on "/" records each request's path and headers and answers 404 for unknown
 * paths. Otherwise it sends the body, or, with allowRanges, the part a Range header asks for with
 * status 206. The maps are concurrent because the server thread reads them while a test may still
 * be adding paths.
 */
package com.drarenex.statussaver.testutil;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain HTTP server on 127.0.0.1 (a free port) that serves the bytes a test adds, with byte
 * ranges when asked for them (and allowed), and keeps the headers of each request it got.
 */
public class LocalServer implements AutoCloseable {

    private final HttpServer mServer;
    private final Map<String, byte[]> mBodies = new ConcurrentHashMap<>();
    private final Map<String, String> mTypes = new ConcurrentHashMap<>();
    public final List<String> requestedPaths = new CopyOnWriteArrayList<>();
    public final List<Headers> requestHeaders = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server thread reads it while a test may change it.
     */
    public volatile boolean allowRanges = true;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads the chosen one back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requestedPaths.add(path);
            requestHeaders.add(exchange.getRequestHeaders());
            byte[] body = mBodies.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            Headers response = exchange.getResponseHeaders();
            response.set("Content-Type", mTypes.get(path));
            int start = 0;
            int end = body.length - 1;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (allowRanges) {
                response.set("Accept-Ranges", "bytes");
                if (range != null && range.startsWith("bytes=")) {
                    // The -1 limit keeps a trailing empty part. With a 1000-byte body,
                    // "bytes=100-" gives ["100", ""], so start is 100 and end stays 999, and 900
                    // bytes are sent with Content-Range bytes 100-999/1000.
                    String[] parts = range.substring(6).split("-", -1);
                    start = Integer.parseInt(parts[0]);
                    if (!parts[1].isEmpty()) {
                        // The end is clipped to the last byte, so a range past the body's end
                        // returns only what exists.
                        end = Math.min(end, Integer.parseInt(parts[1]));
                    }
                    status = 206;
                    response.set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                }
            }
            // A start beyond the end gives a length of 0, never a negative one.
            int length = Math.max(0, end - start + 1);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // In HttpServer a length of 0 means chunked, so HEAD requests and empty bodies pass
            // -1, which means no body.
            exchange.sendResponseHeaders(status, head ? -1 : (length == 0 ? -1 : length));
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, start, length);
                } catch (IOException ignored) {
                    // the client may stop reading early (a pause, a cancelled download)
                }
            }
            exchange.close();
        });
        mServer.start();
    }

    public LocalServer add(String path, byte[] body, String contentType) {
        mBodies.put(path, body);
        mTypes.put(path, contentType);
        return this;
    }

    public LocalServer add(String path, String body, String contentType) {
        return add(path, body.getBytes(java.nio.charset.StandardCharsets.UTF_8), contentType);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
