package core.meta.metaapp.clvoc;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.clvoc.client.ServiceManager;
import core.meta.metaapp.clvoc.server.extension.FavoritesService;
import core.meta.metaapp.clvoc.server.extension.IFavoritesService;
import core.meta.metaapp.clvoc.server.item.PackageLaunchInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meta.core.server.pm.PackageSettingsRegistry;
import meta.core.server.pm.parser.VPackage;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    @Before
    public void start() {
        MetaCore.get().startup(RuntimeEnvironment.getApplication());
        PackageSettingsRegistry.packages.clear();
        ((File) ReflectionHelpers.getStaticField(FavoritesService.class, "FAVORITES_FILE")).delete();
        restart();
    }

    /**
     * A new core in the same place: the services are made again and read what the last one saved.
     */
    private static void restart() {
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(FavoritesService.class, "holder"), "instance", null);
        ServiceManager.resetAll();
        MetaCore.get().startup(RuntimeEnvironment.getApplication());
    }

    private static void install(String... packageNames) {
        for (String name : packageNames) {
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

        assertEquals(Arrays.asList("a", "c"), names(favorites.getLastLaunchedInfo(2)));
        assertEquals(Arrays.asList("b", "c", "a"), names(favorites.getFirstLaunchedInfo(10)));
        restart();
        assertEquals(Arrays.asList("a", "c", "b"), names(ServiceManager.FAVORITES_SERVICE.get().getLastLaunchedInfo(5)));
    }

    @Test
    public void uninstallsTheOldestButTheReservedCount() throws Exception {
        install("a", "b", "c", "d", "e");
        IFavoritesService favorites = ServiceManager.FAVORITES_SERVICE.get();
        for (String name : new String[]{"a", "b", "c", "d", "e"}) {
            favorites.launchOnce(name);
        }
        PackageSettingsRegistry.packages.remove("b");

        favorites.uninstallUseless(3);

        assertEquals(Arrays.asList("c", "d", "e"), new ArrayList<>(PackageSettingsRegistry.packages.keySet()));
        assertEquals(Arrays.asList("c", "d", "e"), names(favorites.getFirstLaunchedInfo(10)));
        favorites.uninstallUseless(5);
        assertEquals(3, PackageSettingsRegistry.packages.size());
        for (int i = 0; i < 32; i++) {
            install("p" + i);
            favorites.launchOnce("p" + i);
        }
        assertEquals(Arrays.asList("p0", "p1"), names(favorites.getFirstLaunchedInfo(2)));
        assertEquals(32, favorites.getLastLaunchedInfo(40).length);
    }
}
