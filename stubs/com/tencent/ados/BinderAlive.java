// Stand-in for the virtual-app runtime's binder liveness check.
package com.tencent.ados;

import android.os.IInterface;

public class BinderAlive {
    public static boolean isAlive(IInterface service) {
        return service != null && service.asBinder().isBinderAlive();
    }
}
