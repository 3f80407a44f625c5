package core.meta.metaapp.clvoc;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Process;

import com.tencent.ados.ResultCodes;

import core.meta.metaapp.clvoc.client.InstantUpgrader;
import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.clvoc.client.ServiceManager;
import core.meta.metaapp.clvoc.server.extension.ApkCacheManagerService;
import core.meta.metaapp.clvoc.server.extension.IActivityService;
import core.meta.metaapp.clvoc.server.extension.IApkFileService;
import core.meta.metaapp.clvoc.server.item.IShortcutPropertyCallback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import meta.core.client.stub.ShortcutHandleActivity;
import testutil.TestApks;

import static com.tencent.ados.InstallStepsTest.launcher;
import static com.tencent.ados.InstallStepsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityControlTest {
    private static final String GAME = "com.example.game";
    private Application app;
    private String host;
    private IActivityService service;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        host = app.getPackageName();
        MetaCore.get().startup(app);
        service = ServiceManager.ACTIVITY_SERVICE.get();
    }

    /**
     * Every process made here runs under this app's uid and starts foreground and on top. Each
     * test lowers these as it needs.
     */
    private static RunningAppProcessInfo process(String name, int pid, String pkg) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, pid, new String[]{pkg});
        info.uid = Process.myUid();
        info.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        info.processState = ActivityManager.PROCESS_STATE_TOP;
        return info;
    }

    @Test
    public void foregroundLivenessAndKillPolicy() throws Exception {
        RunningAppProcessInfo hostProcess = process(host, 100, host);
        RunningAppProcessInfo game = process(host + ":x0", 101, GAME);
        RunningAppProcessInfo other = process(host + ":x1", 102, "com.example.other");
        // Only the game process stays foreground, so it alone can count as a plugin in front.
        hostProcess.importance = other.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(hostProcess, game, other));

        assertTrue(service.isAnyPluginForeground());
        // A plugin counts as foreground only while its process state is top.
        game.processState = ActivityManager.PROCESS_STATE_CACHED_EMPTY;
        assertFalse("not on top", service.isAnyPluginForeground());
        hostProcess.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        game.processState = ActivityManager.PROCESS_STATE_TOP;
        // Once the host process is foreground, no plugin counts as being in front.
        assertFalse("the host is in front", service.isAnyPluginForeground());

        assertTrue(service.isAppAlive(GAME));
        assertFalse(service.isAppAlive("com.example.none"));
        assertTrue(service.isPluginPid(101));
        assertFalse(service.isPluginPid(100));
        // A process is matched by the suffix that follows the host's name.
        assertTrue(service.isProcessAlive(":x1"));
        // Virtual pid 1 is expected to name the :x1 process.
        assertEquals(host + ":x1", service.getProcessNameByVpid(1));

        service.setKiller("killer");
        assertTrue(service.isPreparedToKill("killer"));
        // The first check uses up the kill, so a second check with the same name fails.
        assertFalse("once only", service.isPreparedToKill("killer"));
        service.autoPluginProcess(host + ":x0");
        // autoPluginProcess does nothing until it is switched on.
        assertFalse("off until set", ShadowProcess.wasKilled(102));
        service.setAutoPluginProcess(true);
        service.autoPluginProcess(host + ":x0");
        // Once switched on, it kills the other plugin processes and spares the one it was given.
        assertTrue(ShadowProcess.wasKilled(102));
        assertFalse(ShadowProcess.wasKilled(101));
        service.killHostProcess();
        assertTrue(ShadowProcess.wasKilled(100));
        assertEquals(Process.myPid(), service.selfKill());
        // selfKill returns the pid before the kill happens, so the test waits for the kill.
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void shortcutCreatedAndRemoved() throws Exception {
        IShortcutPropertyCallback callback = new IShortcutPropertyCallback.Stub() {
            public Bitmap getIcon(Bitmap icon) {
                return icon;
            }

            public String getName(String name) {
                return name + " (virtual)";
            }
        };
        // The shortcut name passes through the callback, which appends " (virtual)".
        assertTrue(service.createShortcut(0, GAME, new Intent("splash"), callback));
        assertTrue(service.removeShortcut(0, GAME, new Intent("splash"), callback));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", sent.get(1).getAction());
        assertEquals(GAME + " (virtual)", sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent open = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut opens the stub activity and carries the guest's package as an extra.
        assertEquals(ShortcutHandleActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(GAME, open.getStringExtra("packageName"));
    }

    @Test
    public void activityStartedInTheVirtualStack() throws Exception {
        ActivityInfo info = new ActivityInfo();
        info.packageName = host;
        info.name = "com.example.GameActivity";
        // A return of 0 means started, with the component and action left as given.
        assertEquals(0, service.startActivity(new Intent("play"), info, null, null, null, 0, 0, null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(host, "com.example.GameActivity"), started.getComponent());
        assertEquals("play", started.getAction());
        // If one intent in the batch resolves to nothing, the whole call fails and nothing is
        // started.
        assertEquals(ResultCodes.FAILED, service.startActivities(new Intent[]{new Intent("nobody.handles")}, null, null, null, 0, null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void apkPathsFromAddedFilesAndTheDevice() throws Exception {
        IApkFileService apks = ServiceManager.APK_FILE_SERVICE.get();
        File added = TestApks.build(tmp.getRoot(), "com.example.added", false);
        apks.addApk(added.getPath());
        File installed = tmp.newFile("installed.apk");
        PackageInfo device = new PackageInfo();
        device.packageName = "com.example.device";
        device.applicationInfo = new ApplicationInfo();
        device.applicationInfo.sourceDir = device.applicationInfo.publicSourceDir = installed.getPath();
        shadowOf(app.getPackageManager()).installPackage(device);

        assertEquals(added.getPath(), apks.getApkPath("com.example.added"));
        assertEquals(installed.getPath(), apks.getApkPath("com.example.device"));
        // getApkPathFromSystem sees only apps installed on the device, never added files.
        assertNull(apks.getApkPathFromSystem("com.example.added"));
        assertTrue(installed.delete());
        // A device path is returned only while its file exists.
        assertNull("a path whose file is gone", apks.getApkPath("com.example.device"));
        apks.clear();
        assertNull(apks.getApkPath("com.example.added"));
    }

    @Test
    public void apkPathOfTheDeviceIsFoundWhileAScanRuns() throws Exception {
        IApkFileService apks = ServiceManager.APK_FILE_SERVICE.get();
        File installed = tmp.newFile("installed.apk");
        for (String name : new String[]{"com.example.blank", "com.example.device"}) {
            PackageInfo device = new PackageInfo();
            device.packageName = name;
            device.applicationInfo = new ApplicationInfo();
            // Only the device package has a real file. The blank one points at a missing path,
            // which the scan logs.
            device.applicationInfo.sourceDir = device.applicationInfo.publicSourceDir = name.endsWith("device") ? installed.getPath() : "/gone.apk";
            shadowOf(app.getPackageManager()).installPackage(device);
        }
        assertEquals(installed.getPath(), apks.getApkPath("com.example.device"));
        CountDownLatch midScan = new CountDownLatch(1);
        CountDownLatch lookedUp = new CountDownLatch(1);
        String[] found = new String[1];
        Thread lookup = new Thread(() -> {
            try {
                found[0] = apks.getApkPathFromSystem("com.example.device");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Thread scan = new Thread(() -> ApkCacheManagerService.getInstance().scanApps());
        PrintStream err = System.err;
        // The scan stops where it logs the package whose file is gone: the map is being filled again.
        System.setErr(new PrintStream(err, true) {
            @Override
            public void println(String line) {
                super.println(line);
                // Only the scan thread's line about the blank package pauses it, for up to one
                // second, until the lookup has answered.
                if (Thread.currentThread() == scan && line.contains("com.example.blank")) {
                    midScan.countDown();
                    try {
                        lookedUp.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
        try {
            // The lookup is past its scanned check and waits for the map as the scan starts.
            synchronized (ReflectionHelpers.<Object>getField(ApkCacheManagerService.getInstance(), "systemApkPaths")) {
                lookup.start();
                // BLOCKED means the lookup is queued on the map's lock before the scan starts.
                waitFor(() -> lookup.getState() == Thread.State.BLOCKED);
                scan.start();
                // The wait is capped at 500 ms. If the scan needs the same lock, it cannot reach
                // its log line while this block holds the lock.
                midScan.await(500, TimeUnit.MILLISECONDS);
            }
            // The lookup is joined before the scan is released, so it must answer while the map is
            // only partly filled.
            lookup.join();
            lookedUp.countDown();
            scan.join();
        } finally {
            System.setErr(err);
        }
        assertEquals(installed.getPath(), found[0]);
    }

    @Test
    public void upgradeRestartAndVersionCheckBroadcasts() throws Exception {
        String found = null;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            String action = wrapper.getIntentFilter().getAction(0);
            if (action.startsWith("com.metaapp.intent.action.")) {
                // The suffix runs from the first dot after the shared prefix and keeps that dot.
                // For example, "com.metaapp.intent.action.upgrade.xyz" gives ".xyz".
                found = action.substring(action.indexOf('.', "com.metaapp.intent.action.".length()));
            }
        }
        String suffix = found;
        app.sendBroadcast(new Intent("com.metaapp.intent.action.checkversion" + suffix));
        waitFor(() -> last("checkversionreply" + suffix) != null);
        // The version reply carries 1 under the custom info key.
        assertEquals(1, last("checkversionreply" + suffix).getIntExtra("_META_|IntentCustomInfo", 0));

        Intent upgrade = new Intent("com.metaapp.intent.action.upgrade" + suffix);
        InstantUpgrader.putCustomInfo(upgrade, new String[]{TestApks.build(tmp.getRoot(), "com.example.host", false).getPath()});
        app.sendBroadcast(upgrade);
        waitFor(() -> last("upgraderesult" + suffix) != null);
        // The result carries three fields: an empty string, the new APK's package name, and null.
        assertArrayEquals(new String[]{"", "com.example.host", null}, InstantUpgrader.getCustomInfo(last("upgraderesult" + suffix)));

        launcher(app);
        Activity running = Robolectric.buildActivity(Activity.class).setup().get();
        app.sendBroadcast(new Intent("com.metaapp.intent.action.upgraderestart" + suffix));
        // The restart shows up as an activity started from the running one.
        waitFor(() -> shadowOf(running).peekNextStartedActivity() != null);
        assertTrue(InstantUpgrader.isUpdateRestart(shadowOf(running).getNextStartedActivity()));
    }

    @Test
    public void upgradeBroadcastsAreTakenFromThisAppAlone() {
        int upgraders = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().getAction(0).startsWith("com.metaapp.intent.action.")) {
                // Every upgrade receiver must be registered as not exported, so only this app's
                // own broadcasts reach it.
                assertEquals(Context.RECEIVER_NOT_EXPORTED, wrapper.flags & Context.RECEIVER_NOT_EXPORTED);
                upgraders++;
            }
        }
        assertTrue(upgraders > 0);
    }

    /**
     * Returns the latest broadcast with this action, or null if none was sent.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (("com.metaapp.intent.action." + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
