/*
 * Maps fixed string keys to a class and, for some keys, an instance, so callers can reach core
 * types by name. The map is filled once, lazily, on the first lookup through getTarget,
 * getTargetClass or getConstClass, using double-checked locking on the map with a volatile flag.
 * Eight keys store what their class's get() returns at that moment; the rest store a null instance
 * and serve class lookups only. The native library path is a separate static that is only set and
 * read.
 */
package bridge.base;

import android.support.annotation.Keep;

import com.tencent.ados.ApkParser;

import bridge.compat.LogS;
import bridge.core.KibanaHelper;
import bridge.core.XEventBroadcaster;

import core.meta.metaapp.ads.Filter;
import core.meta.metaapp.ads.Kkbb;
import core.meta.metaapp.ads.Oppo;
import core.meta.metaapp.clvoc.client.ApkCacheManager;
import core.meta.metaapp.clvoc.client.AppPerformanceLog;
import core.meta.metaapp.clvoc.client.InstallManager;
import core.meta.metaapp.clvoc.client.MActivityManager;
import core.meta.metaapp.clvoc.client.MPackageManager;
import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.clvoc.server.extension.ActivityService;
import core.meta.metaapp.clvoc.server.extension.MetaService;
import core.meta.metaapp.common.constant.BroadcastFilter;
import core.meta.metaapp.common.constant.Priority;
import core.meta.metaapp.hooks.FCManager;
import core.meta.metaapp.hqyH.FMTool;
import core.meta.metaapp.tools.NHE;
import core.meta.metaapp.setting.Mode;
import core.meta.metaapp.shares.ShareIntentHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up core classes and their instances by fixed string keys.
 */
public abstract class CoreBridge {

    /**
     * Pairs a class with an optional instance; instance is null for entries that exist only to
     * expose the class.
     */
    static class TargetEntry {
        Class<?> clazz;
        Object instance;

        public TargetEntry(Class<?> clazz, Object instance) {
            this.clazz = clazz;
            this.instance = instance;
        }
    }

    /**
     * Volatile so that a thread seeing true also sees the map writes made before it; it is set
     * last, inside the lock.
     */
    private static volatile boolean isInit = false;

    /**
     * A plain HashMap, written only inside initTargetClasses under its own lock and only read once
     * isInit is true.
     */
    private static final Map<String, TargetEntry> targets = new HashMap<>();

    /**
     * Stored without validation; it stays null until setMetaSoPath is called.
     */
    private static String metaCoreSoPath;

    public static void setMetaSoPath(String metaCoreSoPath) {
        CoreBridge.metaCoreSoPath = metaCoreSoPath;
    }

    public static String getMetaCoreSoPath() {
        return metaCoreSoPath;
    }

    /**
     * Returns null both for an unknown name and for a class-only entry such as "FMTool", so a null
     * result does not prove the key is missing.
     */
    public static Object getTarget(String name) {
        TargetEntry entry = lookupTarget(name);
        if (entry == null) {
            return null;
        }
        return entry.instance;
    }

    public static Class<?> getConstClass(String name) {
        return getTargetClass(name);
    }

    public static Class<?> getTargetClass(String name) {
        TargetEntry entry = lookupTarget(name);
        if (entry == null) {
            return null;
        }
        return entry.clazz;
    }

    private static TargetEntry lookupTarget(String name) {
        // Must run before the get so the first lookup fills the map; an unknown or null name then
        // just yields null.
        initTargetClasses();
        return targets.get(name);
    }

    @Keep
    private static void initTargetClasses() {
        // Fast path that skips the lock once the map is filled.
        if (isInit) {
            return;
        }

        synchronized (targets) {
            // Checked again under the lock so that two threads racing past the first check fill
            // the map only once.
            if (isInit) {
                return;
            }
            // Each get() runs here, during the first lookup. If one throws, isInit stays false, so
            // the next lookup retries and re-puts the earlier keys.
            targets.put("ActivityService", new TargetEntry(ActivityService.class, ActivityService.get()));
            targets.put("MetaService", new TargetEntry(MetaService.class, MetaService.get()));
            targets.put("MetaCore", new TargetEntry(MetaCore.class, MetaCore.get()));
            targets.put("ApkCacheManager", new TargetEntry(ApkCacheManager.class, ApkCacheManager.get()));
            targets.put("AppPerformanceLog", new TargetEntry(AppPerformanceLog.class, AppPerformanceLog.get()));
            targets.put("MActivityManager", new TargetEntry(MActivityManager.class, MActivityManager.get()));
            targets.put("MPackageManager", new TargetEntry(MPackageManager.class, MPackageManager.get()));
            targets.put("InstallManager", new TargetEntry(InstallManager.class, InstallManager.get()));
            // From here on only classes are registered, so getTarget returns null for these keys.
            targets.put("Kkbb", new TargetEntry(Kkbb.class, null));
            targets.put("Oppo", new TargetEntry(Oppo.class, null));
            targets.put("XEventBroadcaster", new TargetEntry(XEventBroadcaster.class, null));
            targets.put("AdsFilter", new TargetEntry(Filter.class, null));
            targets.put("FMTool", new TargetEntry(FMTool.class, null));
            targets.put("FCManager", new TargetEntry(FCManager.class, null));
            targets.put("LogS", new TargetEntry(LogS.class, null));
            targets.put("KibanaHelper", new TargetEntry(KibanaHelper.class, null));
            targets.put("NHE", new TargetEntry(NHE.class, null));
            targets.put("Mode", new TargetEntry(Mode.class, null));
            targets.put("BroadcastFilter", new TargetEntry(BroadcastFilter.class, null));
            // The key uses the nested class's dotted name, so lookups must pass
            // "Priority.Download" exactly.
            targets.put("Priority.Download", new TargetEntry(Priority.Download.class, null));
            targets.put("ShareIntentHelper", new TargetEntry(ShareIntentHelper.class, null));
            targets.put("ApkParser", new TargetEntry(ApkParser.class, null));
            // Set last so the fast path never sees a half-filled map.
            isInit = true;
        }
    }
}
