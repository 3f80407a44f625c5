/**
 * Stand-in for the dex2oat run of the maker's native library: the --oat-file gets the bytes of
 * the --dex-file.
 */
package shadows;

import ZTv0.n13.NSt56.l1char.ndk121;

import com.tencent.ados.FileIo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@Implements(ndk121.class)
public class ShadowNdk121 {
    @Implementation
    protected static void messagesCDO(String[] args) throws IOException {
        String dex = null;
        String oat = null;
        for (String arg : args) {
            if (arg.startsWith("--dex-file=")) {
                dex = arg.substring("--dex-file=".length());
            } else if (arg.startsWith("--oat-file=")) {
                oat = arg.substring("--oat-file=".length());
            }
        }
        try (InputStream in = new FileInputStream(dex)) {
            FileIo.copyToFile(new File(oat), in);
        }
    }
}
