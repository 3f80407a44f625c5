// Stand-in for the virtual-app runtime's activity-manager client: the apps of the virtual space start and bind in the host, through its Context.
package meta.core.client.ipc;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;

import meta.core.client.core.ClientCore;

public class VActivityManager {
    private static final VActivityManager INSTANCE = new VActivityManager();

    public static VActivityManager get() {
        return INSTANCE;
    }

    /**
     * Starts the activity in a new task of the host; 0 when it started.
     */
    public int startActivity(Intent intent, ActivityInfo info, IBinder resultTo, Bundle options, String resultWho, int requestCode, int userId) {
        Intent target = new Intent(intent).setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ClientCore.get().getContext().startActivity(target, options);
        return 0;
    }

    /**
     * Tells the activity that waits for a result that none comes.
     */
    public void sendCancelActivityResult(IBinder resultTo, String resultWho, int requestCode) {
        ActivityThread.currentActivityThread().sendActivityResult(resultTo, resultWho, requestCode, Activity.RESULT_CANCELED, null);
    }

    /**
     * The intent that the framework binds for the service: one that names it.
     */
    public Intent bindService(int userId, Intent service, ServiceInfo info, IBinder connection, int flags) {
        return new Intent(service).setComponent(new ComponentName(info.packageName, info.name));
    }
}
