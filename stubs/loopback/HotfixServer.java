// Stand-in for the hotfix server: tells which plugins have another central directory than the APKs it serves.
package loopback;

import com.sun.net.httpserver.HttpExchange;

import core.meta.metaapp.common.utils.HashUtils;
import core.meta.metaapp.common.zip.ZipCentralDirectory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A LoopbackServer that also answers POST /hotfix/plugin/update/getInfo. The request is a JSON object
 * {package: SHA-1 of the central directory of its APK}; the reply lists, as {"needUpdateSet": [{packageName,
 * centralDirectorySha1, url}]}, each sent package whose APK it serves (a file package.apk anywhere under
 * root, at http://its path) has another central directory. Packages it does not serve are left out.
 */
public class HotfixServer extends LoopbackServer {
    private final File root;

    public HotfixServer(File root) throws IOException {
        super(root);
        this.root = root;
        handle("/hotfix/plugin/update/getInfo", this::getInfo);
    }

    private void getInfo(HttpExchange exchange) throws IOException {
        try {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            JSONObject sent = new JSONObject(body);
            JSONArray needUpdate = new JSONArray();
            List<Path> apks;
            try (Stream<Path> files = Files.walk(root.toPath())) {
                apks = files.filter(path -> path.toString().endsWith(".apk")).collect(Collectors.toList());
            }
            for (Path apk : apks) {
                String name = apk.getFileName().toString();
                String packageName = name.substring(0, name.length() - ".apk".length());
                String sha1 = HashUtils.SHA1.digest(apk.toFile(), ZipCentralDirectory.findCentralDirectory(apk.toFile()));
                if (sent.has(packageName) && !sha1.equals(sent.getString(packageName))) {
                    needUpdate.put(new JSONObject().put("packageName", packageName).put("centralDirectorySha1", sha1)
                            .put("url", "http://" + root.toPath().relativize(apk).toString().replace(File.separatorChar, '/')));
                }
            }
            byte[] reply = new JSONObject().put("needUpdateSet", needUpdate).toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }
}
