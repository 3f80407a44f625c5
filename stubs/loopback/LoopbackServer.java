/**
 * Stand-in for the outside servers (download hosts, CDN allocation and rule servers, map tile
 * servers): a loopback HTTP server that answers every request with a file of one folder, whatever
 * the method. A plain request for /a/b gets root/a/b; a request sent through it as the JVM's HTTP
 * proxy (http.proxyHost/http.proxyPort, for the code's fixed hosts) gets root/host/a/b.
 * "Range: bytes=a-b" is answered with 206 and just those bytes; a missing file with 404. It keeps a
 * line for every request, in order: method, target, then the Range header and the body when there
 * are any. With cutAfter set, the next reply breaks off after that many bytes, as a dropped
 * connection does.
 */
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoopbackServer implements Closeable {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public volatile int cutAfter = -1;
    private final HttpServer server;
    private final File root;
    private boolean proxied;

    public LoopbackServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String host() {
        return server.getAddress().getAddress().getHostAddress();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://" + host() + ":" + port() + "/" + path;
    }

    /**
     * Makes this the JVM's HTTP proxy (http.proxyHost/http.proxyPort) until it is closed.
     */
    public void proxy() {
        proxied = true;
        System.setProperty("http.proxyHost", host());
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    /**
     * Answers the requests under path with handler instead of a file.
     */
    protected void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String range = exchange.getRequestHeaders().getFirst("Range");
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + uri + (range == null ? "" : " " + range)
                    + (body.isEmpty() ? "" : " " + body));
            File file = new File(root, (uri.getHost() == null ? "" : uri.getHost()) + uri.getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long length = file.length();
            long from = 0;
            long to = length - 1;
            int status = 200;
            if (range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring(6).split("-", 2);
                // A suffix range like bytes=-500 leaves this bound empty: parsing throws and the
                // exchange closes unanswered, where an HTTP server sends the last 500 bytes.
                from = Long.parseLong(bounds[0]);
                to = bounds[1].isEmpty() ? to : Math.min(Long.parseLong(bounds[1]), to);
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            }
            // A start at or past the file's end gets 206 and no body here; an HTTP server answers
            // 416.
            byte[] reply = new byte[(int) Math.max(0, to - from + 1)];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(from);
                in.readFully(reply);
            }
            int send = cutAfter < 0 ? reply.length : Math.min(cutAfter, reply.length);
            cutAfter = -1;
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply, 0, send);
                if (send < reply.length) {
                    // Thrown past the handler, so that the server drops the connection.
                    throw new IllegalStateException("reply cut after " + send + " bytes");
                }
            } catch (IOException clientLeft) {
                // A client that only wanted the headers closes the connection early.
            }
        } finally {
            exchange.close();
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
        if (proxied) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
