package core.meta.metaapp.streaming;

import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.common.utils.HashUtils;
import core.meta.metaapp.common.zip.ZipCentralDirectory;

import java.io.File;

public class StreamingReporter {

    /**
     * These entry points currently do nothing, so calling them has no effect.
     */
    public static void startTickStreamingInfoCollect(String packageName, String pluginApk) {
    }

    public static void uploadApkUrl(String packageName, String apkUrl) {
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

    public static void startUpload() {
    }

    private static void upload(File packageFile, String packageName) {
    }

    private static void uploadRequirementInfo(File packageFile, String url, String packageName) {
    }

    private static void uploadSequenceInfo(File packageFile, String url, String packageName) {
    }

    private static void uploadWithSHA1(File packageFile, String packageName) {
    }

    private static void uploadFor(String url) throws Throwable {
    }
}
