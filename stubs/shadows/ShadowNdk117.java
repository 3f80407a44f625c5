/**
 * Stand-in for the streaming engine of the maker's native library: the engine starts, and a
 * streaming-II package (4 magic bytes, then a zip) unpacks base.apk into the app dir and
 * base.apk.info / base.apk.seg to their paths. Streaming-III: the marker holds the full resource's
 * url and size, one a line; the app asks for the full data once a marker is read; each entry of the
 * full resource is a zlib stream that is inflated into the target file it is fed for.
 */
package shadows;

import ZTv0.n13.NSt56.l1char.ndk117;

import com.tencent.ados.AppLog;
import com.tencent.ados.FileIo;
import com.tencent.ados.FileUtils2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@Implements(ndk117.class)
public class ShadowNdk117 {
    private static String fullUrl = "";
    private static int fullSize;
    private static OutputStream target;
    private static Inflater inflater;

    @Implementation
    protected static boolean codecvtIwc9mbstatetET(String appDir, String hostPkg, String streamDir, boolean localSource) {
        return true;
    }

    @Implementation
    protected static int codecvtIwc9mbstatetETE(String src, String dstDir, String segPath, String infoPath) {
        try (InputStream in = new FileInputStream(src); ZipInputStream zip = new ZipInputStream(in)) {
            byte[] magic = new byte[4];
            if (in.read(magic) != 4 || (magic[0] & 0xFF) != 0xAD || (magic[1] & 0xFF) != 0xDD || (magic[2] & 0xFF) != 0xBA || magic[3] != 0) {
                return 1;
            }
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                File target = name.equals("base.apk.info") ? new File(infoPath)
                        : name.equals("base.apk.seg") ? new File(segPath) : new File(dstDir, name);
                FileIo.copyToFile(target, zip);
            }
            return 0;
        } catch (Throwable e) {
            AppLog.w("ndk117", "unpack failed", src, e.toString());
            return 1;
        }
    }

    @Implementation
    protected static void codecvtIwc9mbstatetET3(String marker, String packageName) {
        String[] lines = FileIo.readLines(new File(marker));
        fullUrl = lines.length == 2 ? lines[0] : "";
        fullSize = lines.length == 2 ? Integer.parseInt(lines[1]) : 0;
    }

    @Implementation
    protected static boolean codecvtIwc9mbstatetET31() {
        return !fullUrl.isEmpty();
    }

    @Implementation
    protected static String codecvtIwc9mbstatetET32() {
        return fullUrl;
    }

    @Implementation
    protected static int codecvtIwc9mbstatetET33() {
        return fullSize;
    }

    @Implementation
    protected static boolean codecvtIwc9mbstatetET34(String path) {
        try {
            File file = new File(path);
            FileUtils2.mkdirs(file);
            target = new FileOutputStream(file);
            inflater = new Inflater();
            return true;
        } catch (Throwable e) {
            AppLog.w("ndk117", "open failed", path, e.toString());
            return false;
        }
    }

    @Implementation
    protected static int codecvtIwc9mbstatetET35(byte[] data, int length) {
        try {
            inflater.setInput(data, 0, length);
            byte[] out = new byte[64 * 1024];
            for (int n; (n = inflater.inflate(out)) > 0; ) {
                target.write(out, 0, n);
            }
            if (!inflater.finished()) {
                return 0;
            }
            target.close();
            return 1;
        } catch (Throwable e) {
            AppLog.w("ndk117", "fill failed", e.toString());
            return -1;
        }
    }
}
