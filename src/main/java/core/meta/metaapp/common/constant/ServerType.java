/*
 * Reads the SERVER_TYPE manifest meta-data once to pick the server environment and caches the
 * resulting code, with 0 meaning not yet detected.
 */
package core.meta.metaapp.common.constant;

import android.content.Context;
import android.content.pm.PackageManager;

import core.meta.metaapp.clvoc.client.MetaCore;

public class ServerType {
    private static volatile int cachedType = 0;

    public static int get() {
        return get(MetaCore.get().getContext());
    }

    public static int get(Context context) {
        // A null context returns the cache unchanged, which may be 0; detect never returns 0, so
        // the first detection is kept for good.
        if (context != null && cachedType == 0) {
            cachedType = detect(context);
            return cachedType;
        } else {
            return cachedType;
        }
    }

    private static int detect(Context context) {
        try {
            String serverType = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("SERVER_TYPE");

            if (serverType != null) {
                // "test" is checked first, so "pretest" gives 1, not 2; any other value, or
                // missing meta-data that throws, gives 3.
                if (serverType.contains("test")) {
                    return 1;
                }

                if (serverType.contains("pre")) {
                    return 2;
                }
            }
        } catch (Throwable ignored) {
        }

        return 3;
    }
}
