package core.meta.metaapp.clvoc.server.extension;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import core.meta.metaapp.clvoc.server.item.IShortcutPropertyCallback;
import core.meta.metaapp.clvoc.server.item.IStartActivityCallback;

/**
 * Process and activity control of the virtual space.
 */
interface IActivityService {
    void autoPluginProcess(String hostPro);
    boolean createShortcut(int userId, String packageName, in Intent intent, IShortcutPropertyCallback callback);
    String getProcessNameByVpid(int vpid);
    boolean isAnyPluginForeground();
    boolean isAppAlive(String packageName);
    boolean isPluginPid(int pid);
    boolean isPreparedToDie();
    boolean isPreparedToKill(String killerName);
    boolean isProcessAlive(String processName);
    void killHostProcess();
    int myPid();
    boolean needKillBrothersEveryTime();
    boolean needKillHostEveryTime();
    boolean removeShortcut(int userId, String packageName, in Intent intent, IShortcutPropertyCallback callback);
    int selfKill();
    void setAutoPluginProcess(boolean enable);
    void setKillHostEnableWhenPlugin(boolean enable);
    void setKiller(String killerName);
    void setRecommendedLifePeriod(int seconds);
    void show();
    int startActivities(in Intent[] intents, in String[] resolvedTypes, IBinder resultTo, in Bundle options, int userId,
            IStartActivityCallback callback);
    int startActivity(in Intent intent, in ActivityInfo info, IBinder resultTo, in Bundle options, String resultWho,
            int requestCode, int userId, IStartActivityCallback callback);
}
