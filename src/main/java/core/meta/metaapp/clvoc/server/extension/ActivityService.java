/*
 * Runs as a Binder service that manages this app's plugin processes and starts activities for
 * them. Each process query reads the real running-process list through
 * getUnhookedRunningAppProcesses, keeps the processes under this app's uid, and names them through
 * MActivityManagerService. Setters store flags and limits that the needKill and isPrepared queries
 * and autoPluginProcess read back later. Activity starts run while holding the
 * BaseActivityManagerService monitor and are handed to its activity stack. Shortcut calls wrap the
 * remote callback so that a failed call keeps the original icon or name.
 */
package core.meta.metaapp.clvoc.server.extension;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.tencent.ados.AppLog;
import com.tencent.ados.AsyncTaskRunner;
import com.tencent.ados.BaseActivityManagerService;
import com.tencent.ados.ResultCodes;
import com.tencent.ados.SingletonHolder;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.clvoc.server.item.IShortcutPropertyCallback;
import core.meta.metaapp.clvoc.server.item.IStartActivityCallback;
import core.meta.metaapp.clvoc.server.override.MActivityManagerService;
import core.meta.metaapp.hqyH.FMTool;
import core.meta.metaapp.hqyH.HookConstructors;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import meta.core.client.core.ClientCore;
import meta.core.client.hook.proxies.am.MethodProxies;
import meta.core.os.CallerIds;

public class ActivityService extends IActivityService.Stub {
    private static final String TAG = "ActivityService";
    /**
     * get() returns the single instance this holder creates, so every caller shares the flags
     * below.
     */
    private static final SingletonHolder<ActivityService> gService = new SingletonHolder<ActivityService>() {
        @Override
        protected ActivityService create() {
            return new ActivityService();
        }
    };
    /**
     * Set only by setAutoPluginProcess; it gates autoPluginProcess and is reported by
     * needKillBrothersEveryTime.
     */
    private boolean autoPluginProcessEnabled = false;
    /**
     * Measured in seconds; -1 leaves isPreparedToDie off until setRecommendedLifePeriod stores a
     * positive value.
     */
    private int recommendedLifePeriod = -1;
    /**
     * Taken when the instance is constructed, so the life period counts from the creation of the
     * service.
     */
    private long birthTime = System.currentTimeMillis();
    /**
     * Works as a one-shot token: setKiller stores a name and isPreparedToKill consumes it, and
     * both methods are synchronized on this instance.
     */
    private String killerProcessName = null;
    private boolean killHostEnable = false;

    public static ActivityService get() {
        return gService.get();
    }

    /**
     * A null result means the pid is not treated as a plugin process by autoPluginProcess and
     * isPluginPid.
     */
    private String getAppProcessName(int pid) {
        return MActivityManagerService.get().getAppProcessName(pid);
    }

    private List<String> getProcessPkgList(int pid) {
        return MActivityManagerService.get().getProcessPkgList(pid);
    }

    /**
     * Fallback for when the reflective process-state fields are missing: treats a plugin as
     * foreground when the top activity of the most recent task belongs to an installed app. An
     * empty task list gives false.
     */
    private boolean isAnyPluginForegroundPreLollipop() {
        ActivityManager am = (ActivityManager) MetaCore.get().getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        if(am == null) return false;

        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if(tasks.isEmpty()) return false;
        ActivityManager.RunningTaskInfo info = tasks.get(0);
        ComponentName currentActivity = info.topActivity;
        FMTool.log("prelollipop: current activity " + (currentActivity == null ? "null" : currentActivity.toString()));
        return (currentActivity != null && MetaCore.get().isAppInstalled(currentActivity.getPackageName()));
    }

    private void show(ActivityManager.RunningAppProcessInfo runProcInfo) {
        AppLog.log(TAG, runProcInfo.processName, "pid", runProcInfo.pid, "uid", runProcInfo.uid);
    }

    /**
     * Any Throwable from the remote callback, including a dead caller, falls back to the value
     * passed in, so the shortcut keeps its original icon and name.
     */
    private ClientCore.ShortcutCallback wrapShortcutCallback(IShortcutPropertyCallback callback) {
        return new ClientCore.ShortcutCallback() {
            @Override
            public Bitmap getIcon(Bitmap icon) {
                try {
                    return callback.getIcon(icon);
                } catch (Throwable e) {return icon;}
            }

            @Override
            public String getName(String originalName) {
                try {
                    return callback.getName(originalName);
                } catch (Throwable e) {}
                return originalName;
            }
        };
    }


    @Override
    public void autoPluginProcess(String hostPro) {
        if(autoPluginProcessEnabled) {
            int uid = Process.myUid();
            List<RunningAppProcessInfo> infoList = this.getUnhookedRunningAppProcesses();
            for (RunningAppProcessInfo info : infoList) {
                if(info.uid != uid) continue;

                String pluginPro = getAppProcessName(info.pid);
                if(pluginPro == null || pluginPro.startsWith(hostPro)) continue;

                Process.killProcess(info.pid);
                AppLog.log(TAG, "auto plugin process kill:", pluginPro);
            }
        }
    }


    @Override
    public boolean createShortcut(int userId, String packageName, Intent intent, IShortcutPropertyCallback callback) {
        return MetaCore.get().createShortcut(userId, packageName, intent, wrapShortcutCallback(callback));
    }


    @Override
    public String getProcessNameByVpid(int vpid) {
        return MActivityManagerService.get().getProcessNameByVpid(vpid);
    }

    /**
     * Locking on the proxy class stops two callers from overlapping, so one caller can't re-enable
     * the proxy while another is still reading the list.
     */
    public List<ActivityManager.RunningAppProcessInfo> getUnhookedRunningAppProcesses() {
        List<ActivityManager.RunningAppProcessInfo> infoList;
        // Temporarily bypass the hooked getRunningAppProcesses to see the real process list
        synchronized (MethodProxies.GetRunningAppProcesses.class) {
            MethodProxies.GetRunningAppProcesses.enable = false;
            infoList = MetaCore.get().getActivityManager().getRunningAppProcesses();
            MethodProxies.GetRunningAppProcesses.enable = true;
        }

        return infoList;
    }

    @Override
    public boolean isAnyPluginForeground() {
        Field fld_processState = null;
        try {
            fld_processState = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            fld_processState.setAccessible(true);
        } catch (Exception e) {
            return this.isAnyPluginForegroundPreLollipop();
        }
        int topValue = -1;
        try {
            Field fld_topProcessState = ActivityManager.class.getDeclaredField("PROCESS_STATE_TOP");
            topValue = fld_topProcessState.getInt(null);
        } catch (Exception e) {
            return this.isAnyPluginForegroundPreLollipop();
        }
        FMTool.log("topValue of process state " + topValue);

        AppLog.log("isAnyPluginForeground", "--------------------------------------------------------------");

        boolean isPluginForeground = false;
        List<ActivityManager.RunningAppProcessInfo> infoList = this.getUnhookedRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : infoList) {
            if(info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    || info.importanceReasonCode != 0 || info.importanceReasonPid != 0) continue;

            try {
                int processState = fld_processState.getInt(info);
                if( processState != topValue ) {
                    Log.w("isAnyPluginForeground", "isAnyPluginForeground: candidate skipped by process state check.");
                    continue;
                }
                Log.w("isAnyPluginForeground", "process State of " + info.processName + "("
                        + info.pkgList[0] + ") is " + processState);
            } catch (Exception e) {}

            if(info.processName.equals(MetaCore.get().getHostPkg())) return false;
            if(BaseActivityManagerService.get().isAppProcess(info.processName)) isPluginForeground = true;
        }
        return isPluginForeground;
    }


    @Override
    public boolean isAppAlive(String packageName) {
        if(packageName == null) return false;

        int uid = Process.myUid();
        List<RunningAppProcessInfo> infoList = this.getUnhookedRunningAppProcesses();
        for (RunningAppProcessInfo info : infoList) {
            if(info.uid != uid) continue;

            List<String> list = getProcessPkgList(info.pid);
            for (String pkg : list) {
                if(pkg.equals(packageName)) return true;
            }
        }
        return false;
    }


    @Override
    public boolean isPluginPid(int pid) {
        int uid = Process.myUid();
        List<RunningAppProcessInfo> infoList = this.getUnhookedRunningAppProcesses();
        for (RunningAppProcessInfo info : infoList) {
            if(info.uid != uid || info.pid != pid) continue;
            String pro = getAppProcessName(info.pid);
            if(pro != null) return true;
        }
        return false;
    }

    /**
     * recommendedLifePeriod is in seconds and is off while zero or negative. With 60 it returns
     * true once more than 60000 ms have passed since this service was created.
     */
    @Override
    public boolean isPreparedToDie() {
        if(recommendedLifePeriod > 0 && (System.currentTimeMillis() - this.birthTime) > recommendedLifePeriod * 1000 ) return true;

        return false;
    }

    @Override
    public synchronized boolean isPreparedToKill(String killerName) {
        if (killerName != null && killerName.equals(this.killerProcessName) ) {
            this.killerProcessName = null;
            return true;
        }
        return false;
    }

    @Override
    public boolean isProcessAlive(String processName) {
        List<ActivityManager.RunningAppProcessInfo> infoList = this.getUnhookedRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : infoList) {
            if(info.processName.endsWith(processName) ) return true;
        }
        return false;
    }

    @Override
    public void killHostProcess() {
        List<ActivityManager.RunningAppProcessInfo> infoList = this.getUnhookedRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : infoList) {
            if(info.processName.equals(MetaCore.get().getHostPkg())) {
                Process.killProcess(info.pid);
                FMTool.log("xreboot: host " + info.pid + " killed!");
                break;
            }
        }
    }

    @Override
    public int myPid() {
        return Process.myPid();
    }

    @Override
    public boolean needKillBrothersEveryTime() {
        return this.autoPluginProcessEnabled;
    }

    @Override
    public boolean needKillHostEveryTime() {
        return killHostEnable;
    }

    @Override
    public boolean removeShortcut(int userId, String packageName, Intent intent, IShortcutPropertyCallback callback) {
        return MetaCore.get().removeShortcut(userId, packageName, intent, wrapShortcutCallback(callback));
    }


    @Override
    public int selfKill() {
        AsyncTaskRunner.runDelayed(100L, TimeUnit.MILLISECONDS, HookConstructors::exit);
        return Process.myPid();
    }

    @Override
    public void setAutoPluginProcess(boolean enable) {
        this.autoPluginProcessEnabled = enable;
    }

    @Override
    public void setKillHostEnableWhenPlugin(boolean enable) {
        this.killHostEnable = enable;
    }


    @Override
    public synchronized void setKiller(String killerName) {
        this.killerProcessName = killerName;
    }


    @Override
    public void setRecommendedLifePeriod(int seconds) {
        this.recommendedLifePeriod = seconds;
    }


    @Override
    public void show() {
        List<RunningAppProcessInfo> procList = MetaCore.get().getActivityManager().getRunningAppProcesses();
        for (RunningAppProcessInfo procInfo : procList) {
            show(procInfo);
        }
    }


    @Override
    public int startActivities(Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options, int userId, IStartActivityCallback callback) {
        synchronized (BaseActivityManagerService.get()) {
            ActivityInfo[] infos = new ActivityInfo[intents.length];
            for (int i = 0; i < intents.length; i++) {
                ActivityInfo info = ClientCore.get().resolveActivityInfo(intents[i], userId);
                if (info == null) {
                    return ResultCodes.FAILED;
                }
                infos[i] = info;
            }
            return MActivityManagerService.get().getActivityStack().startActivitiesLocked(userId, intents, infos, resolvedTypes, resultTo, options, CallerIds.get(), callback);
        }
    }


    @Override
    public int startActivity(Intent intent, ActivityInfo info, IBinder resultTo, Bundle options, String resultWho, int requestCode, int userId, IStartActivityCallback callback) {
        synchronized (BaseActivityManagerService.get()) {
            return MActivityManagerService.get().getActivityStack().startActivityLocked(userId, intent, info, resultTo, options, resultWho, requestCode, CallerIds.get(), callback);
        }
    }
}
