/*
 * Reads streaming_base.ini from the package's plugin dir and returns the trimmed text after
 * "baseUrl=" on the first line that starts with it, keeping any later "=" in the value; null when
 * the file or key is absent.
 */
package core.meta.metaapp.streaming;

import com.tencent.ados.FileIo;
import com.tencent.ados.PluginFiles;

import java.io.File;

public class BaseUrlReader {
    public static String getBaseUrl(String pkg) {
        final File pluginDir = PluginFiles.pluginDir(pkg);
        final File file = new File(pluginDir, "streaming_base.ini");
        if (!file.exists()) {
            return null;
        }
        for (String line : FileIo.readLines(file)) {
            if (line.startsWith("baseUrl=")) {
                return line.split("=", 2)[1].trim();
            }
        }
        return null;
    }
}
