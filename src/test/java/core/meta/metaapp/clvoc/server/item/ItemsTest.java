package core.meta.metaapp.clvoc.server.item;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.tencent.ados.AppContextHolder.AppSettings;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.clvoc.client.ServiceManager;
import core.meta.metaapp.clvoc.server.extension.IMetaService;
import core.meta.metaapp.clvoc.server.extension.MetaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;

import meta.core.client.ipc.IpcServiceLookup;
import mirror.android.app.ActivityThread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow replaces ActivityManagerNative.getDefault, so startActivity calls are recorded rather
 * than sent.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ItemsTest.RecordingActivityManager.class)
public class ItemsTest {
    /**
     * Per the tests, COUNT values read back as Integer and NAME values as String.
     */
    private static final int COUNT = Config.ConfigKeys.register("TEST_COUNT", 1);
    private static final int NAME = Config.ConfigKeys.register("TEST_NAME", 7);
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The system's activity manager, recording the startActivity call it gets; it refuses the
     * action "refused".
     */
    @Implements(ActivityManagerNative.class)
    public static class RecordingActivityManager {
        /**
         * These are the arguments of the last startActivity. A test that expects no call sets this
         * to null first.
         */
        static Object[] started;

        @Implementation
        protected static IActivityManager getDefault() {
            return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class<?>[]{IActivityManager.class}, (proxy, method, args) -> {
                        if (method.getName().equals("startActivity")) {
                            started = args;
                            if ("refused".equals(((Intent) args[2]).getAction())) {
                                throw new SecurityException("refused");
                            }
                        }
                        // Every int-returning call reports 0, which the replay tests read as
                        // success.
                        return method.getReturnType() == int.class ? 0 : null;
                    });
        }
    }

    @Before
    public void start() {
        MetaCore.get().startup(RuntimeEnvironment.getApplication());
        // Config is a singleton, so each test starts from a fresh instance with defaults.
        ReflectionHelpers.setStaticField(Config.class, "instance", null);
    }

    @After
    public void localConfig() {
        // One test turns the local config off and caches a remote MetaService. This restores both
        // for later tests.
        AppSettings.flags = AppSettings.USE_LOCAL_CONFIG;
        ServiceManager.META_SERVICE.reset();
    }

    private static Map<Integer, Object> values(Config config) {
        return ReflectionHelpers.getField(config, "values");
    }

    @Test
    public void keepsTypedConfigurationInAParcelFile() throws Exception {
        // Text values are converted to each key's type, so "42" is stored as 42 and "off" as
        // false.
        Config.set(COUNT, "42");
        Config.set(NAME, "guest");
        Config.set(Config.IS_STREAMING_APK, "off");
        File file = new File(tmp.getRoot(), "config.pcl");
        Config.get().save(file);

        ReflectionHelpers.setStaticField(Config.class, "instance", null);
        Config read = Config.get();
        // A new instance starts with streaming on, so false after load proves the file was read.
        assertEquals(true, values(read).get(Config.IS_STREAMING_APK));
        read.load(file);

        assertEquals(42, values(read).get(COUNT));
        assertEquals("guest", values(read).get(NAME));
        assertEquals(false, values(read).get(Config.IS_STREAMING_APK));
    }

    /**
     * MetaService in another process: the calls and the Config cross Parcels.
     */
    private static class Remote extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return MetaService.get().transact(code, data, reply, flags);
        }
    }

    @Test
    public void asksMetaServiceWhenTheLocalConfigIsOff() {
        // With no local-config flag, Config.get asks MetaService across a Parcel.
        AppSettings.flags = 0;
        IpcServiceLookup.addService(IMetaService.class.getName(), new Remote());
        ServiceManager.META_SERVICE.reset();

        Config.set(COUNT, 7);
        Config copy = Config.get();

        // The result is a copy that crossed a Parcel, not the local instance, yet it carries the
        // value just set.
        assertNotSame(Config.local(), copy);
        assertEquals(7, values(Config.local()).get(COUNT));
        assertEquals(7, values(copy).get(COUNT));
        assertEquals(true, values(copy).get(Config.IS_STREAMING_APK));
        IpcServiceLookup.addService(IMetaService.class.getName(), MetaService.get());
    }

    @Test
    public void readsBooleanTextAndIgnoresAnotherFileVersion() {
        Config config = Config.get();
        for (String yes : new String[]{"TRUE", "1", "yes", "On", "y"}) {
            // Reset to false first, so a true left by the last round cannot make this pass.
            config.setStreamingFlag(false, null, false);
            Config.set(Config.IS_STREAMING_APK, yes);
            assertEquals(yes, true, values(config).get(Config.IS_STREAMING_APK));
        }
        // Any text that isn't read as true becomes false.
        Config.set(Config.IS_STREAMING_APK, "nope");
        Config.set(COUNT, "not a number");
        assertEquals(false, values(config).get(Config.IS_STREAMING_APK));
        // Text that does not parse as a number removes the value instead of keeping the old one.
        assertNull(values(config).get(COUNT));

        // A parcel of another version leaves the values as they were.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(1);
        parcel.writeInt(5);
        parcel.setDataPosition(0);
        config.readFromParcel(parcel);
        assertEquals(false, values(config).get(Config.IS_STREAMING_APK));
    }

    private static StartActivityImpl acrossAParcel(StartActivityImpl request) {
        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Called before CREATOR reads the request, as the replay tests do.
        StartActivityImpl.initClassLoader();
        return StartActivityImpl.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void replaysAStartActivityThroughTheActivityManager() {
        IBinder resultTo = new Binder();
        Intent intent = new Intent("com.example.OPEN").setType("text/plain");
        Bundle options = new Bundle();
        options.putString("k", "v");
        StartActivityImpl request = new StartActivityImpl();
        request.setup(resultTo, intent, "who", 7, options);

        // The request is read back from a Parcel, then replayed.
        assertEquals(0, acrossAParcel(request).startActivity());

        Object[] args = RecordingActivityManager.started;
        assertSame(ActivityThread.getApplicationThread.call(ActivityThread.currentActivityThread.call()), args[0]);
        assertNotNull(args[0]);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), args[1]);
        assertEquals("com.example.OPEN", ((Intent) args[2]).getAction());
        // The order is resolved type, resultTo, resultWho, request code, then 0 and null.
        assertEquals(Arrays.asList("text/plain", resultTo, "who", 7, 0, null),
                Arrays.asList(args[3], args[4], args[5], args[6], args[7], args[8]));
        assertEquals("v", ((Bundle) args[9]).getString("k"));
        intent.setAction("refused");
        // The refusal is a SecurityException, which startActivity reports as -1 rather than
        // throwing.
        assertEquals(-1, acrossAParcel(request).startActivity());
    }

    @Test
    public void replaysAStartActivityThroughTheContext() {
        Intent dest = new Intent("com.example.DEST").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StartActivityImpl request = new StartActivityImpl();
        request.setup(null, new Intent("com.example.OPEN"), null, -1, null);
        request.setDestIntent(dest, null);
        // Clears any call left by another test, so the null check below means anything.
        RecordingActivityManager.started = null;

        assertEquals(0, acrossAParcel(request).startActivity());

        // With a dest intent, the start goes through the context, and the activity manager gets no
        // call.
        assertEquals("com.example.DEST", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertNull(RecordingActivityManager.started);
    }
}
