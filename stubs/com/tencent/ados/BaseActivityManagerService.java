/**
 * Stand-in for the virtual-app runtime's activity-manager base: the apps of the virtual space run
 * in the host's processes named with the app-process suffix.
 */
package com.tencent.ados;

import meta.core.client.core.ClientCore;

public class BaseActivityManagerService {
    private static final BaseActivityManagerService INSTANCE = new BaseActivityManagerService();

    public static BaseActivityManagerService get() {
        return INSTANCE;
    }

    public boolean isAppProcess(String processName) {
        return processName != null && processName.startsWith(ClientCore.get().getHostPkg() + VirtualConstants.processSuffix);
    }
}
