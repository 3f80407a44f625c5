package core.meta.metaapp.clvoc;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.IActivityManager;
import android.app.IActivityTaskManager;
import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.ParceledListSlice;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;
import android.util.Singleton;

import bridge.core.KibanaHelper;

import com.tencent.ados.FileUtils2;
import com.tencent.ados.PluginFiles;
import com.tencent.ados.ProxyResults;

import core.meta.metaapp.clvoc.client.InvocationStubManager;
import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.clvoc.proxies.MetaProxies;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import meta.core.client.core.ClientCore;
import meta.core.server.interfaces.IAppRequestListener;
import meta.core.server.pm.PackageSetting;
import meta.core.server.pm.PackageSettingsRegistry;
import meta.core.server.pm.parser.VPackage;
import testutil.TestApks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A guest's binder calls, made on the binder proxies that the framework holds once the core has
 * started: the real calls go to a recorder in place of the system.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestHooksTest {
    private static final String GAME = "com.example.game";
    private static final String TOOL = "com.example.tool";
    private static final String OUTSIDE = "com.example.outside";
    private static final String SYSTEM = "com.example.system";
    private static final int REAL = 7;
    /**
     * Static because upload is called as a static method through KibanaHelper.
     */
    private static final List<String> events = new ArrayList<>();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Object[]> realCalls = new ArrayList<>();
    private Application app;
    private String host;

    /**
     * Must stay public static with this signature, because start() looks it up by name and
     * parameter types.
     */
    public static void upload(String event, Map<String, Object> extra) {
        events.add(event);
    }

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = app.getPackageName();
        // Order matters. The recorders replace each singleton's instance before startup, so the
        // hooks the core installs wrap the recorders.
        events.clear();
        KibanaHelper.setImpl(GuestHooksTest.class.getMethod("upload", String.class, Map.class));
        // Cleared so that guests registered by an earlier test are not seen.
        PackageSettingsRegistry.packages.clear();
        record(ActivityManager.class, "IActivityManagerSingleton", IActivityManager.class);
        record(ActivityTaskManager.class, "IActivityTaskManagerSingleton", IActivityTaskManager.class);
        // Reset so that startup installs the hooks again in every test.
        ReflectionHelpers.setStaticField(InvocationStubManager.class, "injected", false);
        MetaCore.get().startup(app);
    }

    /**
     * The system's side of a manager: each real call is kept, and an int answer is REAL.
     */
    private void record(Class<?> manager, String field, Class<?> type) {
        Object real = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            realCalls.add(args);
            // Every int-returning call answers REAL, so a result of REAL shows the call reached
            // the system's side.
            return method.getReturnType() == int.class ? REAL : null;
        });
        // The Singleton's cached instance is set directly, so get() returns the recorder without
        // calling create.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(manager, field), "mInstance", real);
    }

    @SuppressWarnings("unchecked")
    private static <T> T hooked(Class<?> manager, String field) {
        // After startup this returns the proxy the core put into the singleton.
        return ((Singleton<T>) ReflectionHelpers.getStaticField(manager, field)).get();
    }

    private void inside(String packageName) throws Exception {
        File apk = TestApks.build(tmp.getRoot(), packageName, false,
                "<activity android:name=\".Play\"><intent-filter><action android:name=\"play\"/></intent-filter></activity>"
                        + "<service android:name=\".Sync\"/>");
        // The APK goes where the core looks for the guest's base APK, and only then is the package
        // registered.
        assertTrue(FileUtils2.copyFile(apk, PluginFiles.baseApk(packageName)));
        VPackage pkg = new VPackage();
        pkg.packageName = packageName;
        PackageSettingsRegistry.register(pkg, new PackageSetting());
    }

    private void outside(String packageName, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "outside";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Only outside apps flagged as system are visible to a guest.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static List<String> names(List<PackageInfo> list) {
        List<String> names = new ArrayList<>();
        for (PackageInfo info : list) {
            // An outside app shows "/outside" from its versionName and a virtual one shows
            // nothing, so the two sources can be told apart.
            names.add(info.packageName + (info.versionName == null ? "" : "/" + info.versionName));
        }
        return names;
    }

    @Test
    public void showsAGuestTheOutsideAppsItMaySeeWithTheVirtualOnesOverThem() throws Exception {
        outside(GAME, true);
        outside(SYSTEM, true);
        outside(OUTSIDE, false);
        inside(GAME);
        inside(TOOL);
        IPackageManager pm = ReflectionHelpers.getStaticField(ActivityThread.class, "sPackageManager");

        // GAME is installed both inside and outside, and the virtual copy is listed in its place.
        // The non-system outside app is left out.
        assertEquals(Arrays.asList(GAME, SYSTEM + "/outside", TOOL), names(seen(pm)));
        // A caller with another uid gets only the system-flagged outside apps and none of the
        // virtual ones.
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        assertEquals("a call from another app", Arrays.asList(GAME + "/outside", SYSTEM + "/outside"), names(seen(pm)));
    }

    @SuppressWarnings("unchecked")
    private static List<PackageInfo> seen(IPackageManager pm) throws Exception {
        return ((ParceledListSlice<PackageInfo>) pm.getInstalledPackages(0L, 0)).getList();
    }

    /**
     * A guest's start, as Instrumentation makes it.
     */
    private int start(Intent intent, String type) throws Exception {
        IActivityTaskManager manager = hooked(ActivityTaskManager.class, "IActivityTaskManagerSingleton");
        // GAME as the calling package is what marks the start as the guest's.
        return manager.startActivity(null, GAME, null, intent, type, null, null, 0, 0, null, null);
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void routesAGuestsActivityStart() throws Exception {
        inside(GAME);
        ComponentName settings = new ComponentName(SYSTEM, SYSTEM + ".Details");
        outside(SYSTEM, true);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addDataScheme("package");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
        ComponentName hidden = new ComponentName(OUTSIDE, OUTSIDE + ".Main");
        outside(OUTSIDE, false);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(hidden);

        // A start of the host's own activity goes to the system unchanged.
        assertEquals(REAL, start(new Intent().setClassName(host, host + ".Main"), null));
        assertEquals(1, realCalls.size());
        // A guest's own activity starts in the host and returns 0 without a real call.
        assertEquals(0, start(new Intent("play").setClassName(GAME, GAME + ".Play"), null));
        assertEquals(new ComponentName(GAME, GAME + ".Play"), started().getComponent());
        assertEquals(0, start(new Intent("play").setPackage(GAME), null));
        assertEquals("an implicit start", new ComponentName(GAME, GAME + ".Play"), started().getComponent());
        // When nothing resolves, the proxy's default result comes back and no real call is made.
        assertEquals(ProxyResults.DEFAULT.intValue(), start(new Intent("nobody.handles").setPackage(GAME), null));
        assertEquals("an app the guest may not see", ProxyResults.DEFAULT.intValue(), start(new Intent().setComponent(hidden), null));
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + GAME));
        assertEquals(REAL, start(details, null));
        // The details screen for the guest is sent to the system for the host's package instead,
        // with the host as caller and no feature id.
        Object[] real = realCalls.get(1);
        assertEquals("package:" + host, ((Intent) real[3]).getDataString());
        assertEquals("the calling package, not the feature id", Arrays.asList(host, null), Arrays.asList(real[1], real[2]));
        assertNull(started());

        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hi").setType("text/plain");
        // A share opens a chooser that wraps the original intent.
        assertEquals(0, start(share, "text/plain"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("hi", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + GAME));
        assertEquals(REAL, start(store, null));
        // A store link goes out with the guest's package as caller and records exactly one event.
        assertEquals("sent outside as the guest made it", GAME, realCalls.get(2)[1]);
        assertEquals(Collections.singletonList("GooglePlayIntentTransferred"), events);
        assertEquals(3, realCalls.size());
    }

    /**
     * The host's side of the guests' install and uninstall requests.
     */
    private static class Requests extends IAppRequestListener.Stub {
        final List<String> got = new ArrayList<>();

        @Override
        public void onRequestInstall(String path) {
            got.add("install " + path);
        }

        @Override
        public void onRequestUninstall(String pkg) {
            got.add("uninstall " + pkg);
        }
    }

    @Test
    public void handsTheHostsOwnApkToTheHostAndCopiesAnyOtherForTheSystemInstaller() throws Exception {
        Requests requests = new Requests();
        ClientCore.get().setAppRequestListener(requests);
        File self = TestApks.build(tmp.getRoot(), host, false);
        File other = TestApks.build(tmp.getRoot(), TOOL, false);
        String apk = "application/vnd.android.package-archive";

        // Opening the host's own APK becomes an install request to the listener, and the start
        // returns 0.
        assertEquals(0, start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(self)), apk));
        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE, Uri.fromFile(other));
        start(install, apk);
        // Any other APK is copied under Download with its package name prefixed, and the intent's
        // data is rewritten to the copy.
        File copy = new File(app.getExternalFilesDir(null), "Download/" + TOOL + "." + other.getName());
        assertEquals(Uri.fromFile(copy), install.getData());
        assertArrayEquals(Files.readAllBytes(other.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(0, start(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + host)), null));
        // Uninstalling a guest returns 0 but sends no request. Only the host's uninstall reaches
        // the listener.
        assertEquals(0, start(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + GAME)), null));

        assertEquals(Arrays.asList("install " + self.getPath(), "uninstall " + host), requests.got);
        // None of these starts reaches the system.
        assertTrue(realCalls.isEmpty());
    }

    /**
     * A guest's connection: what it was connected to.
     */
    private static class Connection extends IServiceConnection.Stub {
        final List<ComponentName> connected = new ArrayList<>();

        @Override
        public void connected(ComponentName name, IBinder service, boolean dead) {
            connected.add(name);
        }
    }

    /**
     * A guest's bind, as ContextImpl makes it from API 33 on.
     */
    private int bind(Intent service, IServiceConnection connection) throws Exception {
        IActivityManager manager = hooked(ActivityManager.class, "IActivityManagerSingleton");
        // In the real call's arguments, the intent sits at index 2, the connection at 4 and the
        // flags at 5.
        return manager.bindServiceInstance(null, null, service, null, connection, 0L, null, GAME, 0);
    }

    @Test
    public void routesAGuestsBindService() throws Exception {
        inside(GAME);
        ComponentName hidden = new ComponentName(OUTSIDE, OUTSIDE + ".Sync");
        outside(OUTSIDE, false);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(hidden);
        Connection connection = new Connection();

        // A bind to this package returns 1 without reaching the system.
        assertEquals(1, bind(new Intent("ads").setPackage("com.huawei.hwid"), connection));
        // A service the guest may not see gives 0, with no real call.
        assertEquals(0, bind(new Intent().setComponent(hidden), connection));
        assertTrue(realCalls.isEmpty());
        ComponentName sync = new ComponentName(GAME, GAME + ".Sync");
        // With no connection, the bind fails and returns 0.
        assertEquals("a failed bind is reported", 0, bind(new Intent("sync").setComponent(sync), null));
        assertEquals(REAL, bind(new Intent("sync").setComponent(sync), connection));

        // The system receives BIND_AUTO_CREATE and a wrapped connection. When the wrapper is
        // connected as the host's stub, the guest must see its own component.
        Object[] real = realCalls.get(0);
        assertEquals(sync, ((Intent) real[2]).getComponent());
        assertEquals((long) Context.BIND_AUTO_CREATE, real[5]);
        ((IServiceConnection) real[4]).connected(new ComponentName(host, "Stub"), new Binder(), false);
        assertEquals(Collections.singletonList(sync), connection.connected);
    }

    @Test
    public void injectsTheHostHookOnceAndRefusesASecondInit() throws Throwable {
        assertTrue(InvocationStubManager.getInstance().isInjected());
        try {
            // A second init must throw rather than install the hooks again.
            InvocationStubManager.getInstance().init();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(REAL, start(new Intent().setClassName(host, host + ".Main"), null));
        assertEquals("one hook, one real call", 1, realCalls.size());
        // Switched back on in finally, so a failure here cannot leave the hook off for other
        // tests.
        MetaProxies.AM.StartActivity.setStaticEnable(false);
        try {
            assertEquals("a switched-off proxy leaves the call to the system", REAL, start(new Intent(Intent.ACTION_SEND), null));
        } finally {
            MetaProxies.AM.StartActivity.setStaticEnable(true);
        }
    }
}
