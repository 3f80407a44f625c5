package com.tencent.ados;

import android.os.Process;
import android.os.RemoteException;

/**
 * What to do with a binder call that kept failing, and facts about the running process.
 */
public class RemoteErrors {
    /**
     * Logs the failure and gives the caller null in place of the answer.
     */
    public static <T> T report(RemoteException e) {
        AppLog.e("RemoteErrors", "remote call failed", e);
        return null;
    }

    public static boolean is64BitRuntime() {
        return Process.is64Bit();
    }
}
