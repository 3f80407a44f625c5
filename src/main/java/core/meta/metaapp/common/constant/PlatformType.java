/*
 * Registers platform codes with their names. Which platform the process runs as is kept in a
 * static field that current, isCurrent and currentName read and only setCurrent changes.
 */
package core.meta.metaapp.common.constant;

import android.annotation.SuppressLint;

import com.tencent.ados.AppContextHolder;
import com.tencent.ados.AppLog;

import java.util.HashMap;
import java.util.Map;

public class PlatformType extends AppContextHolder.IntStringMap {
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, String> NAMES = new HashMap<>();
    public static final int UNKNOWN = register(0, "UNKNOWN", NAMES);
    public static final int H = register(1, "H", NAMES);
    public static final int X = register(2, "X", NAMES);
    public static final int P = register(3, "P", NAMES);
    public static final int C = register(4, "C", NAMES);
    /**
     * Stays UNKNOWN (0) until setCurrent runs, so isCurrent(UNKNOWN) is true until then.
     */
    private static int current = UNKNOWN;

    public static String currentName() {
        return nameOf(current);
    }

    public static String nameOf(int platform) {
        return lookup(platform, NAMES);
    }

    public static int current() {
        return current;
    }

    public static boolean isCurrent(int platform) {
        return current == platform;
    }

    /**
     * Hands the code to AppLog before storing it; nothing here limits p to a registered code.
     */
    public static void setCurrent(int p) {
        AppLog.setPlatform(p);
        current = p;
    }
}
