/*
 * Gives each lifecycle event an int code and passes its code and name to register, together with
 * one map shared by all the states.
 */
package core.meta.metaapp.common.constant;

import android.annotation.SuppressLint;

import com.tencent.ados.AppContextHolder;

import java.util.HashMap;
import java.util.Map;

public class Lifecycle extends AppContextHolder {
    /**
     * Codes run from 1 to 7 in declaration order, and no state uses 0; the numbers do not follow
     * the order the platform calls its callbacks in, since STOPPED (3) comes before RESUMED (4).
     */
    public static class LifecycleState extends IntStringMap {
        @SuppressLint("UseSparseArrays")
        private static final Map<Integer, String> NAMES = new HashMap<>();
        public static final int CREATE = register(1, "CREATE", NAMES);
        public static final int STARTED = register(2, "STARTED", NAMES);
        public static final int STOPPED = register(3, "STOPPED", NAMES);
        public static final int RESUMED = register(4, "RESUMED", NAMES);
        public static final int PAUSED = register(5, "PAUSED", NAMES);
        public static final int SAVE_INSTANCE_STATE = register(6, "SAVE_INSTANCE_STATE", NAMES);
        public static final int DESTROYED = register(7, "DESTROYED", NAMES);
    }
}
