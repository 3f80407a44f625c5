/*
 * Extends PackageSettingsRegistry with a package map that loads packages lazily. PendingPackageMap
 * keys packages by name; addPending stores a PackageSetting and puts a null placeholder under the
 * key. The first get, valueAt or values call that reaches such a key asks
 * BasePackageManagerService to load the package from its setting, then looks the package up again.
 * getSettings gathers one setting per key for persistence, preferring the pending setting and
 * falling back to the loaded package's mExtras. Map access and loading run under the
 * PackageSettingsRegistry class lock.
 */
package core.meta.metaapp.clvoc.server.item;

import android.support.annotation.NonNull;

import com.tencent.ados.ArrayCollection;
import com.tencent.ados.IndexedMap;

import core.meta.metaapp.hqyH.FMTool;

import java.util.Collection;
import java.util.Set;

import meta.core.server.pm.BasePackageManagerService;
import meta.core.server.pm.PackageCache;
import meta.core.server.pm.PackageSetting;
import meta.core.server.pm.PackageSettingsRegistry;
import meta.core.server.pm.parser.VPackage;

public class RebootPackageManager extends PackageSettingsRegistry {

    public static class PendingPackageMap extends IndexedMap<String, VPackage> {
        private final IndexedMap<String, PackageSetting> settings = new IndexedMap<>();
        /**
         * Guards against re-entry: while loadPackage runs, nested lookups of pending keys get null
         * instead of starting another load.
         */
        private boolean loading = false;

        public void init() {

        }

        // Loads a package lazily from its stored setting the first time it is requested
        private VPackage loadPending(String packageName) {
            log("try to read package " + packageName);
            if (loading) {
                return null;
            }
            if (packageName == null) {
                return null;
            }
            PackageSetting setting = settings.get(packageName);
            if (setting == null) {
                return null;
            }
            log("actual read package info of " + packageName);
            loading = true;
            // The finally block clears the flag even when loadPackage throws, so later lookups can
            // still load.
            try {
                BasePackageManagerService.get().loadPackage(setting);
            } finally {
                loading = false;
            }
            // The package is found only if loading stored it in this map; the setting is dropped
            // either way, and a key still without a package is removed so it is not retried.
            VPackage ret = super.get(packageName);
            settings.remove(packageName);
            if (ret == null) {
                super.remove(packageName);
            }
            return ret;
        }

        @Override
        public VPackage get(Object key) {
            return findPackage(key);
        }

        @Override
        @NonNull
        public Collection<VPackage> values() {
            synchronized (PackageSettingsRegistry.class) {
                // Walking from the last index down loads every placeholder before super.values()
                // is read, and a key removed by a failed load leaves the lower indices still to be
                // visited unchanged.
                for (int i = size() - 1; i >= 0; --i) {
                    packageAt(i);
                }
                return super.values();
            }
        }

        public void addPending(String packageName, PackageSetting setting) {
            synchronized (PackageSettingsRegistry.class) {
                settings.put(packageName, setting);
                // A null value marks the key as pending; findPackage tells it apart from an absent
                // key with containsKey.
                super.put(packageName, null);
            }
        }

        // A key that is removed or given a package drops its pending setting, which getSettings
        // would otherwise prefer to the new package's.
        @Override
        public VPackage put(String key, VPackage value) {
            settings.remove(key);
            return super.put(key, value);
        }

        @Override
        public VPackage remove(Object key) {
            settings.remove(key);
            return super.remove(key);
        }

        @Override
        public VPackage valueAt(int i) {
            // Routing index access through packageAt makes index-based iteration trigger loading
            // as well.
            return packageAt(i);
        }

        public VPackage packageAt(int index) {
            synchronized (PackageSettingsRegistry.class) {
                VPackage pkg = super.valueAt(index);
                if (pkg == null) {
                    // A null value under a null key is returned as null without loading.
                    if (super.keyAt(index) != null) {
                        return loadPending(super.keyAt(index));
                    }
                }
                return pkg;
            }
        }

        public VPackage findPackage(Object key) {
            synchronized (PackageSettingsRegistry.class) {
                VPackage pkg = super.get( key);
                if (pkg == null && super.containsKey( key)) {
                    return loadPending((String)key);
                }
                return pkg;
            }
        }

        /**
         * Example: key a pending with setting Sa, key b loaded with mExtras Sb, key c loaded with
         * null mExtras gives [Sa, Sb]; c is left out.
         */
        public Collection<PackageSetting> getSettings() {
            Collection<PackageSetting> ret = new ArrayCollection<>();
            synchronized (PackageSettingsRegistry.class) {
                Set<String> keys = super.keySet();
                for (String key : keys) {
                    PackageSetting s = settings.get(key);
                    if (s == null) {
                        VPackage vp = super.get(key);
                        if (vp != null && vp.mExtras != null) {
                            s = (PackageSetting) vp.mExtras;
                        }
                    }
                    if (s != null) {
                        ret.add(s);
                    }
                }
            }
            return ret;
        }

    }

    static void log(String msg) {
        logInternal(msg);
    }

    public static void addPending(PackageSetting setting) {
        synchronized (PackageSettingsRegistry.class) {
            pendingPackages.addPending(setting.packageName, setting );
        }
    }

    public static void addPackage(VPackage pkg) {
        synchronized (PackageSettingsRegistry.class) {
            PackageCache.get().addPackage(pkg);
        }
    }

    private static void logInternal(String msg) {
        FMTool.log("xreboot:" + msg);
    }

    static {
        pendingPackages.init();
    }
}
