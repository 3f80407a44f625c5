/*
 * Finds installed plugins whose base.apk differs from what a server expects, and uninstalls them.
 * Lifecycle events and checkOnInit each schedule touchAndCheck on a background runner.
 * touchAndCheck locks a small state file, reads the last stored timestamp and runs a condition,
 * then stores the current time only when the condition returns true. The conditions enforce
 * minimum intervals and wait for persistent data. They then call checkPlugins, which posts each
 * plugin's central-directory SHA-1 and removes every mismatched package along with its cached URL
 * and HTTP response.
 */
package com.tencent.ados;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.common.constant.ServerType;
import core.meta.metaapp.common.serialize.item.BytesConvert;
import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.common.utils.HashUtils;
import core.meta.metaapp.common.zip.ZipCentralDirectory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.concurrent.TimeUnit;

import meta.core.os.AppDirs;
import meta.core.remote.InstalledAppInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 批量 plugin强制更新；通过判断base.apk的 centralDirectory 对应的sha1值来判断
 */
public class ForceUpdateChecker {
    private interface ConditionCheck {
        boolean test(long lastCheckTime);
    }

    /**
     * Lifecycle hook that starts the plugin check after an application is created and refreshes
     * the init-check timestamp on each event.
     */
    public static class ForceUpdateListener extends LifecycleCallback {
        /**
         * The condition always passes, so this writes the current time to the state file
         * checkOnInit reads, and each call restarts its 15-minute window.
         */
        private void touchMarker() {
            scheduleCheck(stateFile("p4n.d6e.t2e.r6r"), value -> true);
        }

        @Override
        public void onActivity(Activity activity, int stage) {
            touchMarker();
        }

        @Override
        public void onApplicationCreateV2(String packageName, String processName, Application app, int stage) {
            super.onApplicationCreateV2(packageName, processName, app, stage);
            // The created package is left out of the request, so its local hash defaults to the
            // remote one and it is never uninstalled in that run.
            if (stage == AFTER) {
                INSTANCE.get().checkOnCreate(packageName/*过滤*/);
            }
            touchMarker();
        }
    }

    public static final ForceUpdateListener LISTENER = new ForceUpdateListener();
    public static final Singleton<ForceUpdateChecker> INSTANCE = new Singleton<ForceUpdateChecker>() {
        @Override
        protected ForceUpdateChecker create() {
            return new ForceUpdateChecker();
        }
    };

    private static final long START_INTERVAL_MS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Minimum gap for checkOnInit, measured from the last write to its state file.
     */
    private static final long INIT_INTERVAL_MS = TimeUnit.MINUTES.toMillis(15);

    /**
     * Codes 1 and 2 select dedicated hosts; any other ServerType value selects the production
     * host.
     */
    private static String getServerUrl(int code) {
        switch (code) {
            case 1:
                return "http://test.gamehub.example";
            case 2:
                return "http://pre.gamehub.example";
            default:
                return "https://www.gamehub.example";
        }
    }

    /**
     * Uses reflection on a DAO class looked up by name to point every cached app-info record for
     * the package at the new URL. A missing class, method or field is printed and ignored, and
     * null or empty arguments do nothing.
     */
    private static void replaceCachedApkUrl(String packageName, final String newApkUrl) {
        if (packageName == null || packageName.length() == 0) return;
        if (newApkUrl == null || newApkUrl.length() == 0) return;

        try {
            Class<?> clazz = Class.forName("com.meta.xyx.dao.AppInfoDaoUtil");

            Constructor<?> constructor = clazz.getConstructor(Context.class);
            constructor.setAccessible(true);
            Object appInfoDaoUtil = constructor.newInstance(MetaCore.get().getContext());

            Method queryAppInfoDataBeanByPackageName = clazz.getDeclaredMethod("queryAppInfoDataBeanByPackageName", String.class);
            queryAppInfoDataBeanByPackageName.setAccessible(true);
            List<?> appInfoDataBeans = (List<?>) queryAppInfoDataBeanByPackageName.invoke(appInfoDaoUtil, packageName);
            for (Object appInfoDataBean : appInfoDataBeans) {
                Field apkUrl = appInfoDataBean.getClass().getDeclaredField("apkUrl");
                apkUrl.setAccessible(true);
                apkUrl.set(appInfoDataBean, newApkUrl);

                Method updateAppInfoDataBean = clazz.getDeclaredMethod("updateAppInfoDataBean", appInfoDataBean.getClass());
                updateAppInfoDataBean.invoke(appInfoDaoUtil, appInfoDataBean);

            }
            AppLog.debug("PluginForceUpdateChecker", "reflectReplaceCacheInFE", packageName, newApkUrl);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns false, after logging, when the parent directory or the file cannot be created;
     * touchAndCheck then skips the run. createNewFile also returns false if the file appeared
     * after the isFile check.
     */
    private static boolean ensureFile(File stateFile) throws IOException {
        if (stateFile.isFile()) {
            return true;
        }

        File parentDir = stateFile.getParentFile();
        if (!parentDir.isDirectory()) {
            if (!parentDir.mkdirs()) {
                AppLog.error("PluginForceUpdateChecker", "mkdirs failed for " + parentDir);
                return false;
            }
        }

        if (!stateFile.createNewFile()) {
            AppLog.error("PluginForceUpdateChecker", "create new file failed for " + stateFile);
            return false;
        }

        return true;
    }

    private static File stateFile(String fileName) {
        File sandboxDir = AppDirs.getBaseDir();
        return new File(sandboxDir, fileName);
    }

    /**
     * Hashes only the zip central directory range, which records each entry's name, CRC and sizes,
     * so changes to the entries change the hash without reading the whole APK; null when no
     * central directory is found.
     */
    private static String sha1Of(File apkFile) {
        ByteRange range = ZipCentralDirectory.findCentralDirectory(apkFile);
        if (range == null) {
            return null;
        }

        return HashUtils.SHA1.digest(apkFile, range);
    }

    /**
     * Keeps callbacks fast, since the condition may block on locks, sleeps and network I/O.
     */
    private static void scheduleCheck(final File stateFile, final ConditionCheck checker) {
        Task job = () -> touchAndCheck(stateFile, checker);
        AsyncTaskRunner.execute(job);
    }

    /**
     * Returns false while the last success from this path is under five minutes old, or while
     * persistent data is unloaded; the timestamp stays unchanged, so a later creation retries.
     * Example: stored 1,000,000 and now 1,200,000 give dt 200,000 ms, below 300,000.
     */
    private void checkOnCreate(final String excludedPackage) {
        File stateFile = stateFile("p4n.f3e.u4e.c5r");
        scheduleCheck(stateFile, lastCheckTime -> {
            long dt = System.currentTimeMillis() - lastCheckTime;
            AppLog.debug("PluginForceUpdateChecker", "startCheck dt =", dt);
            if (dt < START_INTERVAL_MS) {
                return false;
            }

            AppLog.debug("PluginForceUpdateChecker", "startCheck", 1);
            MetaCore metaCore = MetaCore.get();
            if (!metaCore.isReadPersistenceDataComplete()) {
                return false;
            }

            return checkPlugins(excludedPackage);
        });
    }

    /**
     * Two locks are used: the interned canonical path serializes threads in this process, because
     * a second FileLock on the same file from one JVM throws instead of waiting, and the channel
     * lock serializes other processes. Exceptions are printed and swallowed.
     */
    private static void touchAndCheck(File stateFile, ConditionCheck checker) {
        try {
            String key = stateFile.getCanonicalPath().intern();
            synchronized (key) {
                if (!ensureFile(stateFile)) {
                    return;
                }

                RandomAccessFile input = new RandomAccessFile(stateFile, "rw");
                //noinspection TryFinallyCanBeTryWithResources
                try {
                    FileLock lock = input.getChannel().lock();
                    //noinspection TryFinallyCanBeTryWithResources
                    try {
                        // The condition, including any network call or sleep, runs while both
                        // locks are held, so a concurrent caller waits and then reads the new
                        // timestamp.
                        boolean pass;
                        long length = input.length();
                        byte[] buf = new byte[8];
                        // Only an exactly eight-byte file is read as a timestamp; otherwise 0 is
                        // passed, dt equals the full epoch time, and every interval check passes.
                        if (length == buf.length) {
                            input.seek(0);
                            input.read(buf);
                            long lastCheckTime = BytesConvert.toLong(buf);
                            pass = checker.test(lastCheckTime);
                        } else {
                            pass = checker.test(0);
                        }

                        if (pass) {
                            // Truncating first keeps the file at exactly eight bytes for the next
                            // read.
                            input.setLength(0);
                            input.seek(0);
                            BytesConvert.toBytes(System.currentTimeMillis(), buf);
                            input.write(buf);
                        }
                    } finally {
                        if (lock != null) {
                            lock.close();
                        }
                    }
                } finally {
                    if (input != null) {
                        input.close();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when no apps are installed. Once hashing starts it returns true even if
     * the request or parsing fails, so the time is recorded and no retry happens before the
     * interval ends.
     */
    private boolean checkPlugins(String excludedPackage) {
        try {
            MetaCore metaCore = MetaCore.get();

            AppLog.debug("PluginForceUpdateChecker", "startCheck0", 0);
            List<InstalledAppInfo> installedApps = metaCore.getInstalledApps(0);
            if (installedApps == null || installedApps.size() == 0) {
                return false;
            }

            AppLog.debug("PluginForceUpdateChecker", "startCheck0", 1, installedApps.size());
            JSONObject params = new JSONObject();
            AppLog.debug("PluginForceUpdateChecker", 5);
            for (InstalledAppInfo appInfo : installedApps) {
                if (excludedPackage.equals(appInfo.packageName)) continue;

                AppLog.debug("PluginForceUpdateChecker", "app 1", appInfo.packageName);
                // Streaming installs are not hashed, so like the excluded package they cannot be
                // uninstalled here.
                if (metaCore.isStreamingApk(appInfo.packageName)) continue;

                AppLog.debug("PluginForceUpdateChecker", "app 2", appInfo.packageName);
                try {
                    File baseApk = new File(AppDirs.getAppDir(appInfo.packageName), "base.apk");
                    String sha1 = sha1Of(baseApk);
                    if (sha1 == null) continue;

                    params.put(appInfo.packageName, sha1);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            AppLog.debug("PluginForceUpdateChecker", "app 3", params);

            int serverType = ServerType.get();
            String serverUrl = getServerUrl(serverType);
            AppLog.debug("PluginForceUpdateChecker", "app 4", serverType, serverUrl);

            HttpClient.JsonParams body = new HttpClient.JsonParams().putAll(params);
            JSONObject result = new HttpClient(serverUrl).post("/hotfix/plugin/update/getInfo", body).toJsonObject();
            AppLog.debug("PluginForceUpdateChecker", "result", result);

            if (!result.has("needUpdateSet")) {
                return true;
            }

            JSONArray list = result.getJSONArray("needUpdateSet");

            int numOfApps = list.length();
            for (int i = 0; i < numOfApps; i++) {
                JSONObject item = list.getJSONObject(i);
                String packageName = item.getString("packageName");
                String remoteHash = item.getString("centralDirectorySha1");

                // Defaulting to the remote hash makes any package this client did not report
                // compare equal, so only reported packages can be uninstalled.
                String localHash = params.optString(packageName, remoteHash);
                AppLog.debug("PluginForceUpdateChecker", "remote", remoteHash);
                AppLog.debug("PluginForceUpdateChecker", "local", localHash);

                // On a mismatch, cached records are pointed at the new URL and the cached server
                // response is removed before the package is uninstalled.
                if (!remoteHash.equals(localHash)) {
                    String apkUrl = item.getString("url");

                    AppLog.debug("PluginForceUpdateChecker", "uninstall", packageName);
                    replaceCachedApkUrl(packageName, apkUrl);
                    deleteHttpCache(packageName);
                    metaCore.uninstallPackage(packageName);
                }
            }
        } catch (Throwable e) {
            AppLog.error("PluginForceUpdateChecker", e);
        }
        return true;
    }

    /**
     * Deletes only the first cached JSON file whose data.packageName matches; files that fail to
     * read or parse are printed and skipped.
     */
    private static void deleteHttpCache(String packageName) {
        File cache = new File(AppDirs.getBaseDir(), "httpCache/cache/eagle");
        for (File file : FileUtils2.listFiles(cache)) {
            try {
                JSONObject json = new JSONObject(FileIo.readString(file));
                Object cachedPackageName = json.getJSONObject("data").get("packageName");
                if (packageName.equals(cachedPackageName)) {
                    FileUtils2.delete(file);
                    AppLog.debug("PluginForceUpdateChecker", "deleteHttpCache", packageName, file);
                    return;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        AppLog.debug("PluginForceUpdateChecker", "deleteHttpCache with nothing", packageName);
    }

    /**
     * Runs once per 15 minutes from the last state-file write, which ForceUpdateListener also
     * refreshes, then polls every 300 ms for persistent data.
     */
    public void checkOnInit() {
        File stateFile = stateFile("p4n.d6e.t2e.r6r");
        scheduleCheck(stateFile, lastCheckTime -> {
            long dt = System.currentTimeMillis() - lastCheckTime;
            AppLog.debug("PluginForceUpdateChecker", "checkOnInit dt =", dt);
            if (dt < INIT_INTERVAL_MS) {
                return false;
            }

            AppLog.debug("PluginForceUpdateChecker", "checkOnInit", 1);
            long maxInterval = 300; //ms
            // 10,000 / 300 gives 33; because of the pre-decrement, at most 32 sleeps (about 9.6 s)
            // happen before returning false without recording a time.
            long maxCount = TimeUnit.SECONDS.toMillis(10) / maxInterval;

            while (!MetaCore.get().isReadPersistenceDataComplete()) {
                if (--maxCount <= 0) {
                    return false;
                }

                SystemClock.sleep(maxInterval);
            }

            return checkPlugins("");
        });
    }
}
