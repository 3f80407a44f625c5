/*
 * Singleton client that fetches installed package names or a parsed package through
 * ServiceManager.PACKAGE_SERVICE. Both queries reset that holder's cached binder on each
 * RemoteException and try again, rethrowing through RemoteErrors after the third failure; any
 * other throwable is printed and yields null.
 */
package core.meta.metaapp.clvoc.client;

import android.os.RemoteException;

import com.tencent.ados.RemoteErrors;

import core.meta.metaapp.hqyH.FMTool;

import java.util.List;

import meta.core.client.ipc.IpcPackageManager;
import meta.core.server.pm.parser.VPackage;

public class MPackageManager extends IpcPackageManager {
    private static final MPackageManager sMgr = new MPackageManager();

    public static MPackageManager get() {
        return sMgr;
    }

    /**
     * Queries the package service, resetting it and retrying up to three times
     * when a remote exception occurs.
     */
    public List<String> getInstalledPackageNames() {

        // Trace: attempt 1 fails, reset, no sleep, count 2; attempt 2 fails, reset, sleep 1 s,
        // count 1; attempt 3 fails, reset and rethrow. So there are at most three calls with one
        // pause.
        int tryTimes = 3;

        while (tryTimes > 0) {

            try {
                return ServiceManager.PACKAGE_SERVICE.get().getInstalledPackageNames();

            } catch (RemoteException e) {
                FMTool.log("remote exception caught! remain Try Count" + (tryTimes - 1));
                ServiceManager.PACKAGE_SERVICE.reset();
                if (tryTimes == 1) {
                    return (List<String>) RemoteErrors.rethrow(e);
                }
                if (tryTimes < 3) {
                    try {
                        Thread.sleep(1000L);
                    } catch (Throwable ignore) {
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }

            tryTimes--;
        }


        // Not reached: the loop always returns, at the latest when tryTimes is 1, and this line
        // only gives the method a final return.
        return (List<String>) RemoteErrors.rethrow(new RemoteException("never happen"));
    }

    public VPackage getVPackage(String packageName) {

        // Follows the same three-attempt schedule as getInstalledPackageNames().
        int tryTimes = 3;

        while (tryTimes > 0) {

            try {
                return ServiceManager.PACKAGE_SERVICE.get().getVPackage(packageName);
            } catch (RemoteException e) {
                FMTool.log("remote exception caught! remain Try Count" + (tryTimes - 1));
                ServiceManager.PACKAGE_SERVICE.reset();
                if (tryTimes == 1) {
                    return (VPackage) RemoteErrors.rethrow(e);
                }

                if (tryTimes < 3) {
                    try {
                        Thread.sleep(1000L);
                    } catch (Throwable ignore) {
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }

            tryTimes--;
        }


        return (VPackage) RemoteErrors.rethrow(new RemoteException("never happen"));

    }

    public void reset() {
        // Clears only the inherited mService field; the PACKAGE_SERVICE holder used above keeps
        // its own cache.
        mService = null;
    }

    public static final int MATCH_FACTORY_ONLY = 0x00200000;

}
