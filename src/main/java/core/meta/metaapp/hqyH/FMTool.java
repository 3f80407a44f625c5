package core.meta.metaapp.hqyH;

import android.os.Binder;
import android.os.Process;

import com.tencent.ados.AppLog;

/**
 * Plain message logger of the core.
 */
public class FMTool {
    public static void log(String message) {
        AppLog.i("FMTool", message);
    }

    /**
     * The binder call being served came from another app, not from the host's own processes.
     */
    public static boolean isFromNonFamilyX() {
        // This compares with this process's uid, so any caller running under the same uid counts
        // as one of the host's own.
        return Binder.getCallingUid() != Process.myUid();
    }
}
