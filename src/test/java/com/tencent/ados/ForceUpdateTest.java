package com.tencent.ados;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.os.SystemClock;

import com.meta.xyx.dao.AppInfoDaoUtil;

import core.meta.metaapp.clvoc.client.MPackageManager;
import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.clvoc.client.ServiceManager;
import core.meta.metaapp.clvoc.server.item.PackagePersistenceLayer;
import core.meta.metaapp.clvoc.server.override.MAppManagerService;
import core.meta.metaapp.common.serialize.item.BytesConvert;

import loopback.HotfixServer;
import loopback.LoopbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import meta.core.client.LifecycleDispatch;
import meta.core.os.AppDirs;
import meta.core.server.pm.PackageSettingsRegistry;
import testutil.TestApks;

import static com.tencent.ados.InstallStepsTest.waitFor;
import static core.meta.metaapp.common.HelpersTest.serverTypeFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The force update of installed plugins, as the start joins it: the checks run on the async
 * runner, so each step waits for the log line that its check writes under the state file's lock,
 * then for that lock.
 */
@RunWith(RobolectricTestRunner.class)
public class ForceUpdateTest {
    private static final String STALE = "com.example.stale";
    private static final String FRESH = "com.example.fresh";
    private static final String GUEST = "com.example.guest";
    private static final String STREAMING = "com.example.streaming";
    private static final String INIT_STATE = "p4n.d6e.t2e.r6r";
    private static final String CREATE_STATE = "p4n.f3e.u4e.c5r";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream stdout;
    private Application app;
    private File apks;
    private LoopbackServer server;

    @Before
    public void start() throws Exception {
        stdout = System.out;
        // Each byte goes both to the real stdout and to log, which awaitCheck searches. Autoflush
        // is on so lines land at once.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stdout.write(b);
                log.write(b);
            }
        }, true));
        app = RuntimeEnvironment.getApplication();
        // The server type and hotfix server are set before startup, because startup runs the first
        // check.
        serverTypeFor("test");
        apks = tmp.newFolder("apks");
        useServer(new HotfixServer(tmp.newFolder("server")));
        // The registry is static, so packages from an earlier test are cleared before the start
        // loads it.
        PackageSettingsRegistry.packages.clear();
        MetaCore.get().startup(app);
        // The start's own check finds nothing installed.
        awaitCheck(INIT_STATE, "checkOnInit dt =", 1);
    }

    @After
    public void stop() {
        server.close();
        System.setOut(stdout);
    }

    private void useServer(LoopbackServer server) {
        this.server = server;
        server.proxy();
    }

    private File build(String packageName, boolean signed) throws Exception {
        return TestApks.build(apks, packageName, signed);
    }

    private void install(String packageName, File apk) throws Exception {
        assertTrue(FileUtils2.copyFile(apk, PluginFiles.baseApk(packageName)));
        assertTrue(ServiceManager.INSTALL_SERVICE.get().accept(packageName, new Signature[]{new Signature("0a0b0c")}));
    }

    /**
     * The hotfix server's APK of the package.
     */
    private void serve(String packageName, File apk) throws Exception {
        assertTrue(FileUtils2.copyFile(apk, new File(tmp.getRoot(), "server/apk.example/" + packageName + ".apk")));
    }

    private static List<String> installed() {
        List<String> names = MPackageManager.get().getInstalledPackageNames();
        Collections.sort(names);
        return names;
    }

    private List<String> checks() {
        return server.requests.stream().filter(line -> line.contains("/hotfix/")).collect(Collectors.toList());
    }

    private static File state(String name) {
        return new File(AppDirs.getBaseDir(), name);
    }

    private static long stamp(String name) {
        byte[] data = FileIo.readBytes(state(name));
        // A missing or wrongly sized file reads as 0, the same as never stamped.
        return data != null && data.length == 8 ? BytesConvert.toLong(data) : 0;
    }

    private static void setStamp(String name, long time) throws Exception {
        byte[] data = new byte[8];
        BytesConvert.toBytes(time, data);
        Files.write(state(name).toPath(), data);
    }

    /**
     * Waits until the count-th check that logs line has ended: it logs it holding the lock.
     */
    private void awaitCheck(String stateFile, String line, int count) throws Exception {
        // With limit -1, trailing empty parts are kept, so n occurrences give n + 1 parts. For
        // example, "a X b X" split on "X" gives 3.
        waitFor(() -> log.toString().split(line, -1).length > count);
        // Equal interned strings are one object, so this waits on the same lock the check holds
        // while it logs. It then asserts that no further check ran.
        synchronized (state(stateFile).getCanonicalPath().intern()) {
            assertEquals(count + 1, log.toString().split(line, -1).length);
        }
    }

    @Test
    public void aGuestAppsCreationUninstallsThePluginsWhoseApkChangedOnTheServer() throws Exception {
        install(STALE, build(STALE, false));
        install(FRESH, build(FRESH, false));
        serve(STALE, build(STALE, true));
        serve(FRESH, build(FRESH, false));
        File cache = new File(AppDirs.getBaseDir(), "httpCache/cache/eagle");
        // The cache entry of the package that gets uninstalled is expected to be gone afterwards;
        // FRESH's file "2" stays.
        FileIo.writeText(new File(cache, "1"), "{\"data\":{\"packageName\":\"" + STALE + "\"}}");
        FileIo.writeText(new File(cache, "2"), "{\"data\":{\"packageName\":\"" + FRESH + "\"}}");

        AppInfoDaoUtil store = new AppInfoDaoUtil(app);
        for (String packageName : Arrays.asList(STALE, FRESH)) {
            AppInfoDaoUtil.AppInfoDataBean bean = new AppInfoDaoUtil.AppInfoDataBean();
            bean.packageName = packageName;
            // The old URL shows which bean the check rewrote: STALE's gets the server's URL,
            // FRESH's keeps this one.
            bean.apkUrl = "http://old.example/" + packageName + ".apk";
            store.updateAppInfoDataBean(bean);
        }

        LifecycleDispatch.applicationCreate(GUEST, GUEST, app, LifecycleStatus.AFTER);
        awaitCheck(CREATE_STATE, "startCheck dt =", 1);

        assertEquals("http://apk.example/" + STALE + ".apk", store.queryAppInfoDataBeanByPackageName(STALE).get(0).apkUrl);
        assertEquals("http://old.example/" + FRESH + ".apk", store.queryAppInfoDataBeanByPackageName(FRESH).get(0).apkUrl);
        assertEquals(Collections.singletonList(FRESH), installed());
        assertFalse(AppDirs.getAppDir(STALE).exists());
        assertEquals(Collections.singletonList("2"), Arrays.asList(cache.list()));
        assertEquals(1, checks().size());
        assertTrue(checks().get(0).startsWith("POST http://test.gamehub.example/hotfix/plugin/update/getInfo {"));

        // A second check within five minutes does nothing, though FRESH has changed too by now.
        Files.delete(new File(tmp.getRoot(), "server/apk.example/" + FRESH + ".apk").toPath());
        // FRESH now differs on the server, yet the second check sends no request and uninstalls
        // nothing.
        serve(FRESH, build(FRESH, true));
        LifecycleDispatch.applicationCreate(GUEST, GUEST, app, LifecycleStatus.AFTER);
        awaitCheck(CREATE_STATE, "startCheck dt =", 2);

        assertEquals(Collections.singletonList(FRESH), installed());
        assertEquals(1, checks().size());
    }

    @Test
    public void theCheckOnStartWaitsFifteenMinutesAfterTheLastActivityEventAndForTheRegistry() throws Exception {
        install(STALE, build(STALE, false));
        serve(STALE, build(STALE, true));
        long before = System.currentTimeMillis();
        LifecycleDispatch.activity(Robolectric.buildActivity(Activity.class).get(), LifecycleStatus.RESUME);
        // Resuming an activity writes INIT_STATE's stamp, which marks the last activity event.
        waitFor(() -> stamp(INIT_STATE) >= before);

        ForceUpdateChecker.INSTANCE.get().checkOnInit();
        awaitCheck(INIT_STATE, "checkOnInit dt =", 2);
        // The event just now is within fifteen minutes, so the check sends nothing.
        assertEquals(0, checks().size());

        // Sixteen minutes back passes the fifteen-minute wait.
        long lastEvent = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(16);
        setStamp(INIT_STATE, lastEvent);
        // With the registry marked unread, the check has to wait for it.
        ReflectionHelpers.setStaticField(PackagePersistenceLayer.class, "ready", false);
        long uptime = SystemClock.uptimeMillis();
        ForceUpdateChecker.INSTANCE.get().checkOnInit();
        awaitCheck(INIT_STATE, "checkOnInit dt =", 3);
        // It waited ten seconds of Robolectric's clock for the registry, then left the check to the next start.
        assertTrue(SystemClock.uptimeMillis() - uptime >= 9_000);
        assertEquals(0, checks().size());
        // The stamp is left as it was, so the next check is not held back by the interval.
        assertEquals(lastEvent, stamp(INIT_STATE));

        // The registry is loaded again, so the next check can go ahead.
        MAppManagerService.start();
        ForceUpdateChecker.INSTANCE.get().checkOnInit();
        awaitCheck(INIT_STATE, "checkOnInit dt =", 4);

        assertEquals(1, checks().size());
        // STALE differs on the server, so that check uninstalls it.
        assertEquals(Collections.emptyList(), installed());
    }

    private static String needUpdate(String packageName) {
        // "0" cannot equal a real 40-digit SHA-1, so every listed package reads as changed.
        return "{\"packageName\":\"" + packageName + "\",\"centralDirectorySha1\":\"0\",\"url\":\"http://apk.example/a.apk\"}";
    }

    @Test
    public void aRefusedCheckCountsAsDoneAndAListedPackageThatWasNotSentStays() throws Exception {
        install(STALE, build(STALE, false));
        install(GUEST, build(GUEST, false));
        install(STREAMING, build(STREAMING, false));
        FileIo.writeText(new File(AppDirs.getAppDir(STREAMING), "streaming_base.ini"), "baseUrl=http://apk.example/s.apk");
        // The plain server has no getInfo reply, so the check is refused. It still counts as done:
        // the stamp asserted below is set.
        server.close();
        File root = tmp.newFolder("plain");
        useServer(new LoopbackServer(root));

        LifecycleDispatch.applicationCreate(GUEST, GUEST, app, LifecycleStatus.AFTER);
        awaitCheck(CREATE_STATE, "startCheck dt =", 1);

        assertEquals(Arrays.asList(GUEST, STALE, STREAMING), installed());
        assertTrue(stamp(CREATE_STATE) > 0);

        // The reply lists the app being created and the streaming app, which were not sent, before STALE.
        FileIo.writeText(new File(root, "test.gamehub.example/hotfix/plugin/update/getInfo"), "{\"needUpdateSet\":["
                + needUpdate(GUEST) + "," + needUpdate(STREAMING) + "," + needUpdate(STALE) + "]}");
        // A zero stamp lets this check run at once instead of waiting out the interval.
        setStamp(CREATE_STATE, 0);
        LifecycleDispatch.applicationCreate(GUEST, GUEST, app, LifecycleStatus.AFTER);
        awaitCheck(CREATE_STATE, "startCheck dt =", 2);

        // Only STALE was sent, so it alone is uninstalled, though the reply listed all three.
        assertEquals(Arrays.asList(GUEST, STREAMING), installed());
        assertEquals(2, checks().size());
        // The body maps STALE, and nothing else, to a 40-hex-digit SHA-1.
        assertTrue(checks().get(1).matches(".* \\{\"" + STALE.replace(".", "\\.") + "\":\"[0-9a-f]{40}\"\\}"));
    }
}
