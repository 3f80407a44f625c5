/**
 * Stand-in for the virtual-app runtime's activity manager: process questions are answered from the
 * system's ActivityManager, and its activity stack starts activities through the Context.
 */
package core.meta.metaapp.clvoc.server.override;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.tencent.ados.BaseActivityManagerService;
import com.tencent.ados.ResultCodes;
import com.tencent.ados.VirtualConstants;

import core.meta.metaapp.clvoc.server.item.IStartActivityCallback;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import meta.core.client.core.ClientCore;

public class MActivityManagerService {
    private static final MActivityManagerService INSTANCE = new MActivityManagerService();
    private final ActivityStack stack = new ActivityStack();

    public static MActivityManagerService get() {
        return INSTANCE;
    }

    public ActivityStack getActivityStack() {
        return stack;
    }

    private RunningAppProcessInfo find(int pid) {
        for (RunningAppProcessInfo info : ClientCore.get().getActivityManager().getRunningAppProcesses()) {
            if (info.pid == pid) {
                return info;
            }
        }
        return null;
    }

    /**
     * The name of an app process of the virtual space; null for any other pid.
     */
    public String getAppProcessName(int pid) {
        RunningAppProcessInfo info = find(pid);
        return info != null && BaseActivityManagerService.get().isAppProcess(info.processName) ? info.processName : null;
    }

    public List<String> getProcessPkgList(int pid) {
        RunningAppProcessInfo info = find(pid);
        return info == null || info.pkgList == null ? Collections.<String>emptyList() : Arrays.asList(info.pkgList);
    }

    /**
     * App process vpid is the running host process named with the app-process suffix and vpid.
     */
    public String getProcessNameByVpid(int vpid) {
        String name = ClientCore.get().getHostPkg() + VirtualConstants.processSuffix + vpid;
        for (RunningAppProcessInfo info : ClientCore.get().getActivityManager().getRunningAppProcesses()) {
            if (name.equals(info.processName)) {
                return name;
            }
        }
        return null;
    }

    public static class ActivityStack {
        public int startActivityLocked(int userId, Intent intent, ActivityInfo info, IBinder resultTo, Bundle options, String resultWho, int requestCode, int callingUid, IStartActivityCallback callback) {
            return startActivitiesLocked(userId, new Intent[]{intent}, new ActivityInfo[]{info}, null, resultTo, options, callingUid, callback);
        }

        /**
         * Each intent goes to the activity resolved for it, in a new task of the host.
         */
        public int startActivitiesLocked(int userId, Intent[] intents, ActivityInfo[] infos, String[] resolvedTypes, IBinder resultTo, Bundle options, int callingUid, IStartActivityCallback callback) {
            Intent[] targets = new Intent[intents.length];
            for (int i = 0; i < intents.length; i++) {
                targets[i] = new Intent(intents[i]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (infos[i] != null) {
                    targets[i].setClassName(infos[i].packageName, infos[i].name);
                }
            }
            try {
                ClientCore.get().getContext().startActivities(targets, options);
                return 0;
            } catch (RuntimeException e) {
                return ResultCodes.FAILED;
            }
        }
    }
}
