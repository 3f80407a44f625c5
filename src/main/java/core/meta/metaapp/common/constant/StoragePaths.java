/*
 * Builds the app's private directory tree once, when the class is first loaded. The folders
 * virtual, virtual/data, virtual/data/user and virtual/opt are created under the app data
 * directory, and the public path strings point at further folders under virtual/data. The
 * inherited context must be usable before this class is first touched.
 */
package core.meta.metaapp.common.constant;

import com.tencent.ados.AppContextHolder;
import com.tencent.ados.AppLog;

import java.io.File;

public class StoragePaths extends AppContextHolder {
    private static final File VIRTUAL_DIR;
    private static final File DATA_DIR;
    private static final File USER_DIR;
    private static final File OPT_DIR;
    public static final String DATA_PATH;
    public static final String SAVED_APPS_PATH;
    public static final String STREAMING_CACHE_PATH;
    public static final String APP_PATH;
    public static final String USER_CACHE_PATH;

    private static File ensureDir(File dir) {
        // A failed mkdirs is only logged and the File is still returned, so the failure shows up
        // later when something is written there.
        if (!dir.exists() && !dir.mkdirs()) {
            AppLog.log("Unable to create the directory:", dir);
        }

        return dir;
    }

    static {
        File appDataDir = new File(context.getApplicationInfo().dataDir);
        VIRTUAL_DIR = ensureDir(new File(appDataDir, "virtual"));
        DATA_DIR = ensureDir(new File(VIRTUAL_DIR, "data"));
        USER_DIR = ensureDir(new File(DATA_DIR, "user"));
        OPT_DIR = ensureDir(new File(VIRTUAL_DIR, "opt"));
        DATA_PATH = DATA_DIR.getAbsolutePath();
        // These four folders are only named here, not created.
        SAVED_APPS_PATH = new File(DATA_PATH, "saved_apps").getAbsolutePath();
        STREAMING_CACHE_PATH = new File(DATA_PATH, "streaming_cache").getAbsolutePath();
        APP_PATH = new File(DATA_PATH, "app").getAbsolutePath();
        USER_CACHE_PATH = new File(DATA_PATH, "user_cache").getAbsolutePath();
    }
}
