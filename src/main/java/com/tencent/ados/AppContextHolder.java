package com.tencent.ados;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.common.constant.ItemStatus;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the constant holders: keeps the application context that MetaCore's start hands over,
 * and groups the app-wide defaults and settings derived from it.
 */
public class AppContextHolder {
    /**
     * Set by MetaCore's start, before any holder that reads it in a static initializer is loaded.
     */
    protected static Context context;

    /**
     * Must run before AppDefaults is first touched, or its static initializer fails on a null
     * context.
     */
    public static void attach(Context appContext) {
        context = appContext;
    }

    /**
     * Base of the code-to-name tables: each constant is registered with its name and can be looked
     * up again by code.
     */
    public static class IntStringMap {
        /**
         * Returns the code so a constant is declared and registered in one expression; a repeated
         * code keeps the last name.
         */
        protected static int register(int code, String name, Map<Integer, String> names) {
            names.put(code, name);
            return code;
        }

        /**
         * Null for a code never registered.
         */
        protected static String lookup(int code, Map<Integer, String> names) {
            return names.get(code);
        }
    }

    public static class AppConstants {
        public static final int DEFAULT_STATUS = ItemStatus.NOT_SET;
    }

    /**
     * Its fields are computed when the class is first used, which needs attach to have run.
     */
    public static class AppDefaults {
        /**
         * The app's private data dir, where the crash journal and the shortcut icons live.
         */
        public static final File dataDir = new File(context.getApplicationInfo().dataDir);
    }

    public static class AppSettings {
        public static final int FLAG_HOST_LOADER = 1;
        public static final int USE_LOCAL_CONFIG = 2;

        /**
         * The settings that are on, one bit each, as the host sets them before the start. Local
         * config is on by default: this one process keeps its own.
         */
        public static volatile int flags = USE_LOCAL_CONFIG;

        /**
         * True when any bit of flag is set, so a mask of several flags passes on one of them.
         */
        public static boolean hasFlag(int flag) {
            return (flags & flag) != 0;
        }

        /**
         * The current process's name, the suffix after ':' telling the process type; "main" for the
         * package's own process.
         */
        public static String processType() {
            // Example: "app:remote" gives "remote"; a name without ':' or a null name gives
            // "main".
            String name = ProcessNames.getProcessName(Process.myPid());
            int colon = name == null ? -1 : name.indexOf(':');
            return colon < 0 ? "main" : name.substring(colon + 1);
        }

        public static class ProcessNames {
            private static final Map<Integer, String> NAMES = new ConcurrentHashMap<>();

            /**
             * Null when there is no context yet or no running process has this pid; a name once
             * found is kept, since a process keeps its name.
             */
            public static String getProcessName(int pid) {
                // A cached name is returned even before there is a context; a miss is not cached
                // and is looked up again next time.
                String known = NAMES.get(pid);
                // The context comes from MetaCore here, not from this holder's field.
                Context appContext = MetaCore.get().getContext();
                if (known != null || appContext == null) {
                    return known;
                }
                ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                // Either the service or its list may be null; both read as no match.
                List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
                if (processes == null) {
                    return null;
                }
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        // Two callers may both miss and look up; they store the same name, so the
                        // race is harmless.
                        NAMES.put(pid, info.processName);
                        return info.processName;
                    }
                }
                return null;
            }
        }
    }
}
