package core.meta.metaapp.streaming;

import android.util.Base64;

import bridge.core.KibanaHelper;

import com.tencent.ados.AsyncTaskRunner;
import com.tencent.ados.FileIo;
import com.tencent.ados.PluginFiles;

import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.common.utils.HashUtils;
import core.meta.metaapp.common.zip.ZipCentralDirectory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import meta.core.os.AppDirs;

/**
 * Reports through the host's telemetry hook (KibanaHelper) where an app's APK came from and the
 * read records its app dir keeps: which segments (RequiredSegmentsInfo) and which zip entries
 * (ZipReadInfo) it read. Each report names the APK by the hash of its central directory.
 */
public class StreamingReporter {
    public static final String REQUIRED_SEGMENTS_FILE = "required_segments.inf";
    public static final String ZIP_READ_FILE = "zip_read.inf";

    /**
     * Does nothing: the records are filled by the native streaming engine, which is not here.
     */
    public static void startTickStreamingInfoCollect(String packageName, String pluginApk) {
    }

    public static void uploadApkUrl(String packageName, String apkUrl) {
        report("streaming_apk_url", PluginFiles.baseApk(packageName), packageName, apkUrl, null);
    }

    /**
     * Returns null when the file is missing or its central directory cannot be found.
     */
    public static String getApkHash(File packageFile) {
        if (packageFile == null || !packageFile.exists()) {
            return null;
        }
        return getApkHash(packageFile, ZipCentralDirectory.findCentralDirectory(packageFile));
    }

    /**
     * The hash covers only the given byte range of the file, so it depends on the central
     * directory and not on the whole file.
     */
    public static String getApkHash(File packageFile, ByteRange central) {
        if (central == null) {
            return null;
        }
        return HashUtils.SHA1.digest(packageFile, central);
    }

    /**
     * Reports, off the caller's thread, the read records of every app whose app dir keeps any.
     */
    public static void startUpload() {
        AsyncTaskRunner.execute(() -> {
            String[] names = AppDirs.rootDir().list();
            for (String name : names == null ? new String[0] : names) {
                upload(PluginFiles.baseApk(name), name);
            }
        });
    }

    private static void upload(File packageFile, String packageName) {
        String url = BaseUrlReader.getBaseUrl(packageName);
        uploadRequirementInfo(packageFile, url, packageName);
        uploadSequenceInfo(packageFile, url, packageName);
    }

    private static void uploadRequirementInfo(File packageFile, String url, String packageName) {
        File record = new File(AppDirs.getAppDir(packageName), REQUIRED_SEGMENTS_FILE);
        if (record.isFile()) {
            report("streaming_required_segments", packageFile, packageName, url, FileIo.readBytes(record));
        }
    }

    private static void uploadSequenceInfo(File packageFile, String url, String packageName) {
        File record = new File(AppDirs.getAppDir(packageName), ZIP_READ_FILE);
        if (record.isFile()) {
            report("streaming_zip_read", packageFile, packageName, url, FileIo.readBytes(record));
        }
    }

    /**
     * One report of the package's APK: its hash, the URL it streams or came from, and a record
     * (Base64) when one is given.
     */
    private static void report(String event, File packageFile, String packageName, String url, byte[] record) {
        Map<String, Object> extra = new HashMap<>();
        extra.put("packageName", packageName);
        extra.put("url", url);
        extra.put("sha1", getApkHash(packageFile));
        if (record != null) {
            extra.put("record", Base64.encodeToString(record, Base64.NO_WRAP));
        }
        KibanaHelper.upload(event, extra);
    }

    private static void uploadWithSHA1(File packageFile, String packageName) {
    }

    private static void uploadFor(String url) throws Throwable {
    }
}
