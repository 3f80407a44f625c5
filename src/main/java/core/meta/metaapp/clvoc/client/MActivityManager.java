package core.meta.metaapp.clvoc.client;

import android.os.RemoteException;

import com.tencent.ados.RemoteErrors;

/**
 * The client side of the virtual space's process and activity control.
 */
public class MActivityManager {
    private static final MActivityManager sMgr = new MActivityManager();

    public static MActivityManager get() {
        return sMgr;
    }

    /**
     * Names this process to the activity service as the one that ends it, as a restart does.
     */
    public void prepareToReborn() {
        try {
            // A failed binder call goes to RemoteErrors.report instead of being thrown, so the
            // caller carries on either way.
            ServiceManager.ACTIVITY_SERVICE.get().setKiller(MetaCore.get().getProcessName());
        } catch (RemoteException e) {
            RemoteErrors.report(e);
        }
    }
}
