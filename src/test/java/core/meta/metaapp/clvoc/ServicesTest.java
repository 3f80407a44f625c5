package core.meta.metaapp.clvoc;

import android.os.Binder;
import android.os.IInterface;

import bridge.base.CoreBridge;
import bridge.compat.LogS;
import bridge.core.KibanaHelper;
import bridge.core.XEventBroadcaster;

import com.tencent.ados.ApkParser;

import core.meta.metaapp.ads.Filter;
import core.meta.metaapp.ads.Kkbb;
import core.meta.metaapp.ads.Oppo;
import core.meta.metaapp.clvoc.client.ApkCacheManager;
import core.meta.metaapp.clvoc.client.AppPerformanceLog;
import core.meta.metaapp.clvoc.client.InstallManager;
import core.meta.metaapp.clvoc.client.MActivityManager;
import core.meta.metaapp.clvoc.client.MPackageManager;
import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.clvoc.client.ServiceManager;
import core.meta.metaapp.clvoc.server.extension.ActivityService;
import core.meta.metaapp.clvoc.server.extension.FavoritesService;
import core.meta.metaapp.clvoc.server.extension.IFavoritesService;
import core.meta.metaapp.clvoc.server.extension.MetaService;
import core.meta.metaapp.clvoc.server.item.PackageLaunchInfo;
import core.meta.metaapp.common.constant.BroadcastFilter;
import core.meta.metaapp.common.constant.Priority;
import core.meta.metaapp.hooks.FCManager;
import core.meta.metaapp.hqyH.FMTool;
import core.meta.metaapp.setting.Mode;
import core.meta.metaapp.shares.ShareIntentHelper;
import core.meta.metaapp.tools.NHE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import meta.core.client.ipc.IpcServiceLookup;
import meta.core.server.pm.PackageSettingsRegistry;
import meta.core.server.pm.parser.VPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Each test starts with an empty registry and no saved launch history.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    @Before
    public void start() {
        MetaCore.get().startup(RuntimeEnvironment.getApplication());
        PackageSettingsRegistry.packages.clear();
        ((File) ReflectionHelpers.getStaticField(FavoritesService.class, "FAVORITES_FILE")).delete();
        // The favorites file is deleted before the restart, or the new service would read the old
        // history.
        restart();
    }

    /**
     * A new core in the same place: the services are made again and read what the last one saved.
     */
    private static void restart() {
        // Clearing the holder's instance makes the next use build FavoritesService again from its
        // file.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(FavoritesService.class, "holder"), "instance", null);
        ServiceManager.resetAll();
        MetaCore.get().startup(RuntimeEnvironment.getApplication());
    }

    private static void install(String... packageNames) {
        for (String name : packageNames) {
            // An empty VPackage is enough to count as installed.
            PackageSettingsRegistry.packages.put(name, new VPackage());
        }
    }

    private static List<String> names(PackageLaunchInfo[] infos) {
        List<String> names = new ArrayList<>();
        for (PackageLaunchInfo info : infos) {
            names.add(info.getPackageName());
        }
        return names;
    }

    @Test
    public void keepsTheLaunchHistoryAcrossARestart() throws Exception {
        install("a", "b", "c");
        IFavoritesService favorites = ServiceManager.FAVORITES_SERVICE.get();
        for (String name : new String[]{"a", "b", "c", "a"}) {
            favorites.launchOnce(name);
        }

        // The latest launch comes first, and each package appears once. Launching a again moved it
        // past b and c.
        assertEquals(Arrays.asList("a", "c"), names(favorites.getLastLaunchedInfo(2)));
        // The oldest launch comes first. b is now the oldest.
        assertEquals(Arrays.asList("b", "c", "a"), names(favorites.getFirstLaunchedInfo(10)));
        restart();
        // After the restart, the history read back keeps its order.
        assertEquals(Arrays.asList("a", "c", "b"), names(ServiceManager.FAVORITES_SERVICE.get().getLastLaunchedInfo(5)));
    }

    @Test
    public void uninstallsTheOldestButTheReservedCount() throws Exception {
        install("a", "b", "c", "d", "e");
        IFavoritesService favorites = ServiceManager.FAVORITES_SERVICE.get();
        for (String name : new String[]{"a", "b", "c", "d", "e"}) {
            favorites.launchOnce(name);
        }
        // b leaves the registry without the service knowing.
        PackageSettingsRegistry.packages.remove("b");

        // Keeps the 3 most recently launched packages, c, d and e. It uninstalls a and drops b,
        // which is gone, from the history.
        favorites.uninstallUseless(3);

        assertEquals(Arrays.asList("c", "d", "e"), new ArrayList<>(PackageSettingsRegistry.packages.keySet()));
        assertEquals(Arrays.asList("c", "d", "e"), names(favorites.getFirstLaunchedInfo(10)));
        // Only 3 are installed, so a reserve of 5 removes nothing.
        favorites.uninstallUseless(5);
        assertEquals(3, PackageSettingsRegistry.packages.size());
        for (int i = 0; i < 32; i++) {
            install("p" + i);
            favorites.launchOnce("p" + i);
        }
        // That makes 35 launches in all. The history keeps at most 32, dropping the oldest, so c,
        // d and e are gone and p0 leads.
        assertEquals(Arrays.asList("p0", "p1"), names(favorites.getFirstLaunchedInfo(2)));
        // Asking for 40 returns only 32.
        assertEquals(32, favorites.getLastLaunchedInfo(40).length);
    }

    @Test
    public void keepsEveryLaunchOfTwoCallersAtOnce() throws Exception {
        IFavoritesService favorites = ServiceManager.FAVORITES_SERVICE.get();
        List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
        Thread[] callers = new Thread[2];
        for (int t = 0; t < callers.length; t++) {
            String prefix = "t" + t + ".";
            // The two threads use separate names, 32 in all. That equals the history limit, so
            // nothing should be pushed out.
            for (int i = 0; i < 16; i++) {
                install(prefix + i);
            }
            // As two binder threads do: each launches its own 16 packages over and over.
            callers[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 1000; i++) {
                        favorites.launchOnce(prefix + i % 16);
                    }
                } catch (Throwable e) {
                    errors.add(e);
                }
            });
        }
        for (Thread caller : callers) {
            caller.start();
        }
        for (Thread caller : callers) {
            caller.join();
        }

        assertEquals(Collections.emptyList(), errors);
        List<String> history = names(favorites.getFirstLaunchedInfo(40));
        // There must be exactly 32 distinct names with no duplicates, so a lost or doubled update
        // between threads fails.
        assertEquals(history.toString(), 32, new HashSet<>(history).size());
        assertEquals(32, history.size());
    }

    /**
     * Every binder holder of ServiceManager, with the interface it looks up.
     */
    private static Map<ServiceManager.ServiceHolder<?>, Class<?>> holders() throws Exception {
        Map<ServiceManager.ServiceHolder<?>, Class<?>> holders = new LinkedHashMap<>();
        // Only public ServiceHolder fields are found. A holder in a field of another type is not
        // checked.
        for (Field field : ServiceManager.class.getFields()) {
            if (field.getType() == ServiceManager.ServiceHolder.class) {
                ServiceManager.ServiceHolder<?> holder = (ServiceManager.ServiceHolder<?>) field.get(null);
                holders.put(holder, ReflectionHelpers.getField(holder, "serviceClass"));
            }
        }
        return holders;
    }

    @Test
    public void theStartPublishesEveryServiceAndResetAllDropsTheCache() throws Exception {
        Map<ServiceManager.ServiceHolder<?>, Class<?>> holders = holders();
        Map<ServiceManager.ServiceHolder<?>, IInterface> first = new HashMap<>();
        for (ServiceManager.ServiceHolder<?> holder : holders.keySet()) {
            IInterface service = holder.get();
            assertTrue(holders.get(holder).getSimpleName(), holders.get(holder).isInstance(service) && service.asBinder().pingBinder());
            first.put(holder, service);
            // Publishes a plain binder under the same name. Cached holders must keep returning the
            // first service.
            IpcServiceLookup.addService(holders.get(holder).getName(), new Binder());
        }
        // Adding or removing a holder in ServiceManager needs this count changed.
        assertEquals(7, holders.size());

        for (ServiceManager.ServiceHolder<?> holder : holders.keySet()) {
            assertSame(first.get(holder), holder.get());
        }
        // After this, each holder looks up again and gets the plain binders added above.
        ServiceManager.resetAll();
        for (ServiceManager.ServiceHolder<?> holder : holders.keySet()) {
            assertNotSame(first.get(holder), holder.get());
        }
        // Publishes the real services again in place of the plain binders.
        restart();
    }

    @Test
    public void theHostReachesTheCoreByName() {
        // Each name must resolve to the same singleton the core hands out.
        Object[][] singletons = {{"ActivityService", ActivityService.get()}, {"MetaService", MetaService.get()},
                {"MetaCore", MetaCore.get()}, {"ApkCacheManager", ApkCacheManager.get()},
                {"AppPerformanceLog", AppPerformanceLog.get()}, {"MActivityManager", MActivityManager.get()},
                {"MPackageManager", MPackageManager.get()}, {"InstallManager", InstallManager.get()}};
        for (Object[] entry : singletons) {
            assertSame(entry[0].toString(), entry[1], CoreBridge.getTarget((String) entry[0]));
            assertSame(entry[1].getClass(), CoreBridge.getTargetClass((String) entry[0]));
        }
        Object[][] classes = {{"Kkbb", Kkbb.class}, {"Oppo", Oppo.class}, {"XEventBroadcaster", XEventBroadcaster.class},
                {"AdsFilter", Filter.class}, {"FMTool", FMTool.class}, {"FCManager", FCManager.class}, {"LogS", LogS.class},
                {"KibanaHelper", KibanaHelper.class}, {"NHE", NHE.class}, {"Mode", Mode.class},
                {"BroadcastFilter", BroadcastFilter.class}, {"Priority.Download", Priority.Download.class},
                {"ShareIntentHelper", ShareIntentHelper.class}, {"ApkParser", ApkParser.class}};
        for (Object[] entry : classes) {
            assertSame(entry[1], CoreBridge.getConstClass((String) entry[0]));
            // Names of constant classes resolve only by class, never to a target object.
            assertNull(CoreBridge.getTarget((String) entry[0]));
        }
        assertNull(CoreBridge.getTarget("Unknown"));
        assertNull(CoreBridge.getTargetClass("Unknown"));
        CoreBridge.setMetaSoPath("/data/app/libmetacore.so");
        assertEquals("/data/app/libmetacore.so", CoreBridge.getMetaCoreSoPath());
    }
}
