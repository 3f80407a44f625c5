/**
 * Stand-in for the streaming engine of the maker's native library: the engine starts, and a
 * streaming-II package (4 magic bytes, then a zip) unpacks base.apk into the app dir and
 * base.apk.info / base.apk.seg to their paths.
 */
package shadows;

import ZTv0.n13.NSt56.l1char.ndk117;

import com.tencent.ados.AppLog;
import com.tencent.ados.FileIo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@Implements(ndk117.class)
public class ShadowNdk117 {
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
}
