// Stand-in for the streaming catalogue server (StreamingInfoUrl's fixed https host), reached as the JVM's HTTPS proxy.
package loopback;

import core.meta.metaapp.streaming.StreamingApkManager.ChunkTypes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The catalogue of the apps that a LoopbackServer serves: each folder of its root that holds a
 * base.apk is an app, named by the folder, with its chunk files named as ChunkTypes names them.
 * GET .../list answers the JSON array of the apps; GET .../[package] the app's streaming info,
 * whose metaUrl is a chunk container this writes beside the files (an 8-byte header, then per
 * chunk: name, type, size, priority, bytes, little-endian) and whose baseUrl is the base.apk, both
 * on the LoopbackServer. A run sets https.proxyHost/https.proxyPort to host()/port(): this answers
 * CONNECT and then speaks TLS with the key of the store that javax.net.ssl.trustStore names.
 * Closing it ends the open tunnels too, as a server that goes down does.
 */
public class StreamingCatalogue implements Closeable {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> tunnels = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private final SSLContext tls;
    private final File root;
    private final LoopbackServer files;

    public StreamingCatalogue(File root, LoopbackServer files) throws Exception {
        this.root = root;
        this.files = files;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "catalogue");
        accept.setDaemon(true);
        accept.start();
    }

    public String host() {
        return server.getInetAddress().getHostAddress();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> tunnel(socket)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void tunnel(Socket socket) {
        tunnels.add(socket);
        try (Socket plain = socket) {
            String connect = readLine(plain.getInputStream());
            while (!readLine(plain.getInputStream()).isEmpty()) {
                // the proxy request's headers
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String[] target = connect.split(" ")[1].split(":");
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(plain, target[0], Integer.parseInt(target[1]), true);
            ssl.setUseClientMode(false);
            BufferedReader in = new BufferedReader(new InputStreamReader(ssl.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = ssl.getOutputStream();
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                while (!in.readLine().isEmpty()) {
                    // the request's headers; a GET has no body
                }
                requests.add(line);
                String path = line.split(" ")[1];
                byte[] body = answer(path.substring(path.lastIndexOf('/') + 1));
                out.write(((body == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0" : "HTTP/1.1 200 OK\r\n"
                        + "Content-Type: application/json\r\nContent-Length: " + body.length) + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(body == null ? new byte[0] : body);
                out.flush();
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private byte[] answer(String name) throws Exception {
        if (name.equals("list")) {
            JSONArray list = new JSONArray();
            for (File dir : root.listFiles()) {
                if (new File(dir, "base.apk").isFile()) {
                    list.put(dir.getName());
                }
            }
            return list.toString().getBytes(StandardCharsets.UTF_8);
        }
        File dir = new File(root, name);
        File base = new File(dir, "base.apk");
        if (!base.isFile()) {
            return null;
        }
        File meta = new File(dir, "meta");
        String segments = writeContainer(dir, meta);
        JSONObject info = new JSONObject().put("version", "9").put("packageName", name)
                .put("metaUrl", files.url(name + "/meta")).put("baseUrl", files.url(name + "/base.apk"))
                .put("metaSize", meta.length()).put("baseSize", base.length()).put("segments", segments).put("icons", "[]");
        return info.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes the chunk files of the app into one container and returns its segments, one
     * [pos,size,type,crc,contentOffset,contentSize] each.
     */
    private static String writeContainer(File dir, File meta) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[8]);
        StringBuilder segments = new StringBuilder();
        for (int type = 1; type <= 7; type++) {
            File chunk = new File(dir, ChunkTypes.getFileName(type));
            if (!chunk.isFile()) {
                continue;
            }
            byte[] content = Files.readAllBytes(chunk.toPath());
            byte[] name = chunk.getName().getBytes(StandardCharsets.UTF_8);
            ByteBuffer header = ByteBuffer.allocate(20 + name.length).order(ByteOrder.LITTLE_ENDIAN);
            header.putInt(name.length).put(name).putInt(type).putLong(content.length).putInt(ChunkTypes.getPriority(type));
            CRC32 crc = new CRC32();
            crc.update(content);
            segments.append('[').append(out.size()).append(',').append(header.capacity() + content.length).append(',')
                    .append(type).append(',').append((int) crc.getValue()).append(',').append(header.capacity())
                    .append(',').append(content.length).append(']');
            out.write(header.array());
            out.write(content);
        }
        Files.write(meta.toPath(), out.toByteArray());
        return segments.toString();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (tunnels) {
            for (Socket tunnel : tunnels) {
                tunnel.close();
            }
        }
    }
}
