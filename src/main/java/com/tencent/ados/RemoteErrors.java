package com.tencent.ados;

import android.os.Process;
import android.os.RemoteException;

import core.meta.metaapp.clvoc.client.MetaCore;

/**
 * What to do with a binder call that kept failing, and facts about the running process.
 */
public class RemoteErrors {
    /**
     * The package of the app this process runs, whose performance lines a report starts; set by
     * MetaCore's start.
     */
    public static String appName;

    /**
     * This process's name as the system knows it, or null when it is not known.
     */
    public static String processName() {
        return AppContextHolder.AppSettings.ProcessNames.getProcessName(Process.myPid());
    }

    /**
     * Logs the failure and gives the caller null in place of the answer.
     */
    public static <T> T report(RemoteException e) {
        AppLog.e("RemoteErrors", "remote call failed", e);
        // Null stands in for any T, so every caller must accept it.
        return null;
    }

    /**
     * Throws the failure on as it is, or wrapped when it is checked; never returns.
     */
    public static Object rethrow(Throwable e) {
        // The Object return type lets a caller write "return rethrow(e);" where a value is
        // required.
        throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }

    public static boolean is64BitRuntime() {
        return Process.is64Bit();
    }
}
