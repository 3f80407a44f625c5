package com.tencent.ados;

import core.meta.metaapp.streaming.StreamingReporter;

import java.io.File;

/**
 * A check record beside an APK that stays in its app directory for a later install: the hash of
 * the APK's central directory.
 */
public class ApkCheckRecord {
    /**
     * The first call writes the record; a later one that finds the APK changed, or unreadable,
     * deletes it with its record, so it is not installed again. True when the APK stays.
     */
    public static boolean verify(String packageName, File apk, File checkFile) {
        String hash = StreamingReporter.getApkHash(apk);
        // First sight: the current hash becomes the record, and a failed write counts as the APK
        // not staying.
        if (hash != null && !checkFile.exists()) {
            return FileIo.writeText(checkFile, hash);
        }
        String[] recorded = FileIo.readLines(checkFile);
        // A null hash, or a record of other than one line, never matches and so deletes the APK.
        if (hash != null && recorded.length == 1 && hash.equals(recorded[0])) {
            return true;
        }
        AppLog.w("ApkCheckRecord", packageName, "changed, deleted", apk);
        FileUtils2.delete(apk);
        FileUtils2.delete(checkFile);
        return false;
    }
}
