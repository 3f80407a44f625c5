/*
 * Saves and restores the pending package settings of PackageSettingsRegistry through the parcel
 * hooks of PersistenceLayerBase. writeData writes a count followed by each setting from
 * PackageSettingsRegistry.pendingPackages. readData reads that layout back only when the stored
 * version equals VERSION, and hands every setting except "android" to the package manager. load
 * wraps the inherited load and flips a static ready flag so other threads can tell when
 * restoration has finished.
 */
package core.meta.metaapp.clvoc.server.item;

import android.os.Parcel;

import com.tencent.ados.AppLog;

import core.meta.metaapp.clvoc.server.override.MAppManagerService;
import core.meta.metaapp.common.utils.ElapsedTimer;

import java.util.Collection;

import meta.core.server.pm.PackageSettingsRegistry;
import meta.core.server.pm.PackageSetting;
import meta.core.server.pm.PersistenceLayerBase;

public class PackagePersistenceLayer extends PersistenceLayerBase {

    /**
     * volatile so a thread polling isReady sees the value written by the thread running load.
     */
    private static volatile boolean ready = false;
    public static boolean isReady() {
        return ready;
    }

    public PackagePersistenceLayer(MAppManagerService managerService) {
        super(managerService);
    }

    public void prepare() {

    }

    @Override
    public void writeData(Parcel dest) {
        // Locks the pending map and then the registry class, the same order readData uses;
        // getSettings takes the class lock again inside, which the monitor already held allows.
        synchronized (PackageSettingsRegistry.pendingPackages) {
            synchronized (PackageSettingsRegistry.class) {
                Collection<PackageSetting> settings = PackageSettingsRegistry.pendingPackages.getSettings();
                dest.writeInt(settings.size());
                for (PackageSetting setting : settings) {
                    setting.writeToParcel(dest, 0);
                }
            }
        }
    }

    @Override
    public void readData(Parcel source, int version) {
        // On a version mismatch nothing is read and dirty keeps its previous value.
        if (version == VERSION) {
            synchronized (PackageSettingsRegistry.pendingPackages) {
                synchronized (PackageSettingsRegistry.class) {
                    int count = source.readInt();
                    while (count-- > 0) {
                        PackageSetting setting = new PackageSetting(VERSION, source);
                        // Entries named "android" are skipped; each other setting is loaded and
                        // marks the layer dirty.
                        if (!"android".equals(setting.packageName)) {
                            packageManager.loadPackageSimple(setting);
                            dirty = true;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void load() {
        ElapsedTimer timer = new ElapsedTimer();
        timer.start();

        AppLog.log("MPackagePersistenceLayer", "readPersistenceData start");
        // ready is false for the whole of super.load(); if that call throws, ready stays false.
        ready = false;
        super.load();
        ready = true;
        AppLog.log("MPackagePersistenceLayer", timer, "readPersistenceData done");
    }
}
