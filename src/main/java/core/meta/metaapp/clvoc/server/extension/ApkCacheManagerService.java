/*
 * Resolves a package name to the path of its APK file for the binder interface this class
 * implements, using two caches that share one lookup helper. Paths registered through addApk go
 * into otherApkPaths and win over systemApkPaths, which holds installed packages from a full
 * package-manager scan plus single lookups made on a miss. Both lookup methods call ensureScanned
 * first, so the first query fills the system cache. A cached path whose file has vanished is
 * dropped when it is looked up. Each map is guarded by its own monitor, while scans and the scan
 * check lock the service object itself.
 */
package core.meta.metaapp.clvoc.server.extension;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tencent.ados.SingletonHolder;
import com.tencent.ados.AppLog;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.common.utils.AndroidUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查找包名到Apk路径的映射.
 */
public class ApkCacheManagerService extends IApkFileService.Stub {
    /**
     * 实现单例模式.
     */
    private static final SingletonHolder<ApkCacheManagerService> SINGLETON =
            new SingletonHolder<ApkCacheManagerService>() {
                @Override
                protected ApkCacheManagerService create() {
                    return new ApkCacheManagerService();
                }
            };

    /**
     * 获取单例.
     */
    public static ApkCacheManagerService getInstance() {
        return SINGLETON.get();
    }

    /**
     * Package name to APK path for installed apps, filled by scanApps and by live lookups in
     * getApkPath; every access synchronizes on the map.
     */
    private Map<String, String> systemApkPaths = new HashMap<>();
    /**
     * Paths of APK files registered through addApk, checked before systemApkPaths by getApkPath
     * and emptied only by clear.
     */
    private Map<String, String> otherApkPaths = new HashMap<>();
    /**
     * Counts the scans started by ensureScanned, so an empty scan result is retried a bounded
     * number of times instead of on every lookup.
     */
    private int scanCount = 0;

    /**
     * A hit counts only if the file still exists; otherwise the entry is removed, so the caller
     * moves on to the next source and a later scan or lookup can store a fresh path. A null name
     * or map gives null.
     */
    private String findValidPath(String packageName, Map<String, String> apkPathMap) {
        if (packageName == null) {
            return null;
        }
        if (apkPathMap == null) {
            return null;
        }
        // The check, read and removal run under the map's own lock, so a concurrent scan or put
        // cannot interleave between them.
        synchronized (apkPathMap) {
            if (apkPathMap.containsKey(packageName)) {
                String path = apkPathMap.get(packageName);
                if (new File(path).exists()) {
                    return path;
                } else {
                    apkPathMap.remove(packageName);
                }
            }
        }
        return null;
    }

    /**
     * Parses the APK at the file's absolute path and sets both source dirs to that path, so
     * cachePackageInfo records this very file. If parsing fails, the exception is printed,
     * packageInfo stays null and nothing is cached.
     */
    private void cachePackageArchive(Context context, File file, Map<String, String> apkPathMap) {
        String path = file.getAbsolutePath();
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageArchiveInfo(path, 0);
            packageInfo.applicationInfo.sourceDir = path;
            packageInfo.applicationInfo.publicSourceDir = path;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        if (packageInfo == null) {
            return;
        }
        cachePackageInfo(packageInfo, apkPathMap);
    }

    /**
     * An entry already stored for the same package is overwritten. A blank path is logged and
     * skipped, so the map never holds an empty path.
     */
    private void cachePackageInfo(PackageInfo packageInfo, Map<String, String> apkPathMap) {
        // 优先记录publicSourceDir, 为空时使用sourceDir
        String path = packageInfo.applicationInfo.publicSourceDir != null ?
                packageInfo.applicationInfo.publicSourceDir : packageInfo.applicationInfo.sourceDir;
        String packageName = packageInfo.packageName;
        if (AndroidUtils.isMissingOrBlank(path)) {
            AppLog.error("ApkCacheManagerService",
                    String.format("cachePackageInfo error packageName %s path %s",
                            packageName, path));
            return;
        }
        synchronized (apkPathMap) {
            apkPathMap.put(packageName, path);
        }
    }

    private void cachePackageInfos(List<PackageInfo> packages, Map<String, String> apkPathMap) {
        for (PackageInfo packageInfo : packages) {
            cachePackageInfo(packageInfo, apkPathMap);
        }
    }

    @Override
    public void addApk(String path) {
        File file = new File(path);
        // Only an existing regular file whose name ends in .apk in any letter case is taken; for
        // example "/sdcard/A.APK" passes. Anything else is ignored without an error.
        if (file.exists() && file.isFile() && path.toLowerCase().endsWith(".apk")) {
            cachePackageArchive(MetaCore.get().getContext(), file, otherApkPaths);
        }
    }

    @Override
    public void clear() {
        synchronized (otherApkPaths) {
            otherApkPaths.clear();
        }
    }

    @Override
    public String getApkPath(String packageName) {
        String path;
        // Runs before the cache reads, so the very first call triggers the bulk scan instead of
        // falling straight through to a live lookup.
        ensureScanned();
        // 首先查找通过addApk添加的路径
        path = findValidPath(packageName, otherApkPaths);
        if (path != null) {
            AppLog.debug("ApkCacheManagerService",
                    "getApkPath from other size", otherApkPaths.size(),
                    "name", packageName, "path", path);
            return path;
        }
        // 否则查找系统安装的路径
        path = findValidPath(packageName, systemApkPaths);
        if (path != null) {
            AppLog.debug("ApkCacheManagerService",
                    "getApkPath from system size", systemApkPaths.size(),
                    "name", packageName, "path", path);
            return path;
        }
        // 还没有找到，再实时去查找
        try {
            PackageInfo packageInfo = MetaCore.get().getUnHookPackageManager()
                    .getPackageInfo(packageName, 0);
            cachePackageInfo(packageInfo, systemApkPaths);
            path = findValidPath(packageName, systemApkPaths);
            if (path != null) {
                AppLog.debug("ApkCacheManagerService",
                        "getApkPath research with", "name", packageName, "path", path);
                return path;
            }
        } catch (Throwable e) {
        }
        return null;
    }

    @Override
    public String getApkPathFromSystem(String packageName) {
        // Looks only at the system cache: no addApk paths and no live lookup on a miss.
        ensureScanned();
        return findValidPath(packageName, systemApkPaths);
    }

    @Override
    public void scanApps() {
        // The outer lock serialises scans; the inner one, on the map as its lookups take, keeps
        // them from seeing it half filled. Clearing before refilling means removed packages do not
        // stay cached.
        synchronized (this) {
            // Brackets the scan with begin and end markers in the performance log, so the time it
            // takes can be read from the log.
            PerformanceService.getInstance().actionBegin("OtherPerformance|SEARCH_PACKAGE_LOCAL_PATH");
            synchronized (systemApkPaths) {
                systemApkPaths.clear();
                cachePackageInfos(MetaCore.get().getUnHookPackageManager().getInstalledPackages(0), systemApkPaths);
            }
            PerformanceService.getInstance().actionEnd("OtherPerformance|SEARCH_PACKAGE_LOCAL_PATH");
        }
    }

    @Override
    public synchronized void showInfo() {
        // The two maps are dumped as two separate debug messages, each built while holding only
        // that map's lock.
        StringBuilder sb = new StringBuilder("------- package to path map --------");
        sb.append("\nsystem:");
        synchronized (systemApkPaths) {
            for (Map.Entry<String, String> entry : systemApkPaths.entrySet()) {
                sb.append("\n").append(entry.getKey()).append(" : ").append(entry.getValue());
            }
        }
        AppLog.debug("ApkCacheManagerService", sb.toString());
        sb = new StringBuilder("\nother:");
        synchronized (otherApkPaths) {
            for (Map.Entry<String, String> entry : otherApkPaths.entrySet()) {
                sb.append("\n").append(entry.getKey()).append(" : ").append(entry.getValue());
            }
        }
        AppLog.debug("ApkCacheManagerService", sb.toString());
    }

    /**
     * 当结果是空时重新扫描, 最多扫描6次.
     */
    public void ensureScanned() {
        // Only the size check and the counter read are under the lock. Trace: with no installed
        // packages returned, calls with scanCount 0 through 5 each rescan, and once scanCount
        // reaches 6 every later call returns at once.
        synchronized (this) {
            if (systemApkPaths.size() > 0 || scanCount > 5) {
                return;
            }
        }
        scanApps();
        scanCount++;
    }
}
