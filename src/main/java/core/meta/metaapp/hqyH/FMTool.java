package core.meta.metaapp.hqyH;

import com.tencent.ados.AppLog;

/**
 * Plain message logger of the core.
 */
public class FMTool {
    public static void log(String message) {
        AppLog.i("FMTool", message);
    }
}
