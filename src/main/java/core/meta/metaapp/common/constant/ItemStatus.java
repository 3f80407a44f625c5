package core.meta.metaapp.common.constant;

import android.annotation.SuppressLint;

import com.tencent.ados.AppContextHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Status values are distinct powers of two from 1 upward, so several can be OR-ed into one int;
 * NOT_SET is 0 and carries no bit.
 */
public class ItemStatus extends AppContextHolder.IntStringMap {
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, String> NAMES = new HashMap<>();
    public static final int NOT_SET = register(0, "NOT_SET", NAMES);
    public static final int INSTALLED = register(1, "INSTALLED", NAMES);
    public static final int STREAMING = register(2, "STREAMING", NAMES);
    public static final int DEPEND_SYSTEM = register(4, "DEPEND_SYSTEM", NAMES);
    public static final int SAVED_IN_SDCARD = register(8, "SAVED_IN_SDCARD", NAMES);
    /**
     * A new status must take the next free bit (256) to keep combinations unambiguous.
     */
    public static final int LOCAL = register(16, "LOCAL", NAMES);
    public static final int DOWNLOADING = register(32, "DOWNLOADING", NAMES);
    public static final int REMOTE = register(64, "REMOTE", NAMES);
    /**
     * The sizes are unknown until they are worked out again.
     */
    public static final int RESET = register(128, "RESET", NAMES);
}
