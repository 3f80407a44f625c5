/*
 * Keeps the catalogue of streamable packages and, per package, the parsed description of its APK
 * split into typed chunks. The package list comes from the catalogue's "/list" path and is
 * refreshed at most once an hour unless it is empty; a static volatile flag makes new sync
 * requests that see it set return while one runs. getInfo answers only for listed packages, and an
 * empty list triggers an async sync. Per-package info comes from "/<package>", is parsed from JSON
 * by ApkInfo and cached for an hour. ChunkTypes maps each chunk type id to its name, file,
 * priority, download threshold and download decision, and ChunkInfo fixes these values when it is
 * built.
 */
package core.meta.metaapp.streaming;

import android.annotation.SuppressLint;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tencent.ados.AppLog;
import com.tencent.ados.AsyncTaskRunner;
import com.tencent.ados.FileIo;
import com.tencent.ados.NativeBridge;

import core.meta.metaapp.common.utils.AndroidUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StreamingApkManager {
    /**
     * Static tables keyed by chunk type id; each getter falls back to a default for an unknown id,
     * so a ChunkInfo can be built from any parsed type.
     */
    public static class ChunkTypes {
        static final int LIB_7Z = 1, FAKE_APK = 2, HOLE_ZIP = 3, STREAMING_LE = 4, STREAMING_BE = 5, SEQUENCE = 6,
                BASE_INFO = 7;
        @SuppressLint("UseSparseArrays")
        private static final Map<Integer, String> names = new HashMap<>();
        @SuppressLint("UseSparseArrays")
        private static final Map<Integer, String> fileNames = new HashMap<>();
        @SuppressLint("UseSparseArrays")
        private static final Map<Integer, Integer> priorities = new HashMap<>();
        @SuppressLint("UseSparseArrays")
        private static final Map<Integer, Long> thresholds = new HashMap<>();
        private static final Set<Integer> downloadTypes = new HashSet<>();

        static {
            synchronized (names) { // 用类型id->类型名称，标识某个chunk是什么内容
                // Reflection turns each int constant into an id→field name entry, e.g. 1→"LIB_7Z";
                // the seven constants are the class's only int fields, and getInt(null) works
                // because they are static.
                for (Field field : ChunkTypes.class.getDeclaredFields()) {
                    if (field.getType() == int.class) {
                        try {
                            names.put(field.getInt(null), field.getName());
                        } catch (Throwable ignore) {
                        }
                    }
                }
            }
            synchronized (fileNames) { // 用类型id->文件，标识某个chunk存放的位置
                // STREAMING_LE and STREAMING_BE share one file name; only the one of the device's
                // byte order is downloaded.
                fileNames.put(LIB_7Z, "lib.7z");
                fileNames.put(FAKE_APK, "fake.apk");
                fileNames.put(HOLE_ZIP, "hole.zip");
                fileNames.put(STREAMING_LE, "streaming.bytes");
                fileNames.put(STREAMING_BE, "streaming.bytes");
                fileNames.put(SEQUENCE, "sequence.bytes");
                fileNames.put(BASE_INFO, "base.info");
            }
            synchronized (priorities) { // chunk对应的优先级
                // A lower value means more urgent; FAKE_APK comes first, then LIB_7Z.
                priorities.put(FAKE_APK, 0);
                priorities.put(LIB_7Z, 1);
                priorities.put(HOLE_ZIP, 2);
                priorities.put(STREAMING_LE, 3);
                priorities.put(STREAMING_BE, 4);
                priorities.put(SEQUENCE, 5);
                priorities.put(BASE_INFO, 6);
            }
            synchronized (thresholds) { // chunk各自一个下载阈值
                // Values are byte counts: 128L << 10 = 131072 (128 KiB), 1L << 10 = 1024, and 1L
                // << 20 = 1048576 (1 MiB).
                thresholds.put(LIB_7Z, 128L << 10);
                thresholds.put(FAKE_APK, 128L << 10);
                thresholds.put(HOLE_ZIP, 1L << 10);
                thresholds.put(STREAMING_LE, 1L << 20);
                thresholds.put(STREAMING_BE, 1L << 20);
                thresholds.put(SEQUENCE, 1L << 20);
                thresholds.put(BASE_INFO, 1L << 20);
            }
            synchronized (downloadTypes) {
                // BASE_INFO is never added, so its chunks are never downloaded.
                downloadTypes.add(LIB_7Z);
                downloadTypes.add(FAKE_APK);
                downloadTypes.add(HOLE_ZIP);
                // The device's byte order decides which one of the two streaming variants is
                // downloaded.
                if (NativeBridge.littleEndian) {
                    downloadTypes.add(STREAMING_LE);
                } else downloadTypes.add(STREAMING_BE);
                downloadTypes.add(SEQUENCE);
            }
        }

        static long getDownloadNextThreshold(int type) {
            if (thresholds.containsKey(type)) {
                return thresholds.get(type);
            } else {
                // An unknown type gets 1 << 10 = 1024; the shift is done in int and widened to
                // long on return.
                return 1 << 10L;
            }
        }

        public static String getFileName(int type) {
            if (fileNames.containsKey(type)) {
                return fileNames.get(type);
            } else {
                return "unknown";
            }
        }

        static String getName(int type) {
            if (names.containsKey(type)) {
                return names.get(type);
            } else {
                return "UNKNOWN";
            }
        }

        public static int getPriority(int type) {
            if (priorities.containsKey(type)) {
                return priorities.get(type);
            } else {
                // Unknown types get Integer.MAX_VALUE, so under the lower-is-more-urgent ordering
                // they rank last.
                return Integer.MAX_VALUE;
            }
        }

        static boolean needDownload(int type) {
            return downloadTypes.contains(type);
        }
    }

    public static class ChunkInfo {
        public final long pos;
        public final long size;
        public final int type;
        public final int crc;
        public final long contentOffset;
        public final long contentSize;
        public final String fileName;
        public final boolean needDownload;
        public final String typeName;
        public final int priority;
        public final long downloadNextThreshold;

        /**
         * Everything beyond the six raw values is looked up in ChunkTypes here; an unknown type id
         * such as -1 yields typeName "UNKNOWN", fileName "unknown", priority Integer.MAX_VALUE,
         * threshold 1024 and needDownload false.
         */
        public ChunkInfo(long pos, long size, int type, int crc,
                         long contentOffset, long contentSize) {
            this.pos = pos;
            this.size = size;
            this.type = type;
            this.crc = crc;
            this.contentOffset = contentOffset;
            this.contentSize = contentSize;
            typeName = ChunkTypes.getName(type);
            fileName = ChunkTypes.getFileName(type);
            priority = ChunkTypes.getPriority(type);
            downloadNextThreshold = ChunkTypes.getDownloadNextThreshold(type);
            needDownload = ChunkTypes.needDownload(type);
        }

        public static List<ChunkInfo> parseLine(String line) {
            AppLog.info("MetaStreamingApkChunk", "segments", line);
            // Each chunk is a bracketed group of exactly six comma-separated, optionally negative
            // integers with no spaces; other text is ignored. For example,
            // "[[0,512,2,7,0,512],[512,64,1,9,0,64]]" yields a FAKE_APK chunk at 0 and a LIB_7Z
            // chunk at 512, and an empty string yields an empty list.
            Pattern p = Pattern
                    .compile("\\[(-?)\\d+,(-?)\\d+,(-?)\\d+,(-?)\\d+,(-?)\\d+,(-?)\\d+]");
            Matcher matcher = p.matcher(line);
            List<ChunkInfo> list = new ArrayList<>();
            while (matcher.find()) {
                list.add(parseSingle(matcher.group()));
            }
            return list;
        }

        public static ChunkInfo parseSingle(String line) {
            AppLog.info("MetaStreamingApkChunk", "single", line);
            // Integers are taken in order as pos, size, type, crc, contentOffset and contentSize;
            // any missing one keeps -1 (crc keeps 0). A number too large for its type throws
            // NumberFormatException, which reaches getInfo0's catch through the JSON constructor.
            Matcher m = Pattern.compile("(-?)\\d+").matcher(line);
            long pos = -1, size = -1, contentOffset = -1, contentSize = -1;
            int type = -1, crc = 0;
            if (m.find())
                pos = Long.parseLong(m.group());
            if (m.find())
                size = Long.parseLong(m.group());
            if (m.find())
                type = Integer.parseInt(m.group());
            if (m.find())
                crc = Integer.parseInt(m.group());
            if (m.find())
                contentOffset = Long.parseLong(m.group());
            if (m.find())
                contentSize = Long.parseLong(m.group());
            return new ChunkInfo(pos, size, type, crc, contentOffset, contentSize);
        }

        public void show() {
            AppLog.info("MetaStreamingApk Chunk", this);
        }

        @Override
        public String toString() {
            return "{pos=" + pos + ", size=" + size + ", type=" + type
                    + ", crc=" + crc + ", contentOffset=" + contentOffset
                    + ", contentSize=" + contentSize + '}';
        }
    }

    public static class ApkInfo {
        public final String version;
        public final String packageName;
        public final String metaUrl;
        public final String baseUrl;
        public final long metaSize;
        public final long baseSize;
        public final List<ChunkInfo> chunks;
        public final List<String> icons;
        /**
         * Set to the creation time; isOutOfDate measures against it.
         */
        public long fetchedAt;

        /**
         * Empty strings and null chunk and icon lists; load can then fill fields from a file.
         */
        public ApkInfo() {
            this("", "", "", "", 0, 0, null, null);
        }

        public ApkInfo(String packageName, String metaUrl, String baseUrl, long metaSize, long baseSize) {
            this("", packageName, metaUrl, baseUrl, metaSize, baseSize, null, null);
        }

        public ApkInfo(String version, String packageName, String metaUrl, String baseUrl, long metaSize, long baseSize, List<ChunkInfo> chunks, List<String> icons) {
            this.version = version;
            this.packageName = packageName;
            this.metaUrl = metaUrl;
            this.baseUrl = baseUrl;
            this.metaSize = metaSize;
            this.baseSize = baseSize;
            this.chunks = chunks;
            this.icons = icons;
            this.fetchedAt = AndroidUtils.now();
        }

        public ApkInfo(JSONObject jo) throws Throwable {
            // Every key must be present, because getString and getLong throw when one is missing;
            // getInfo0 catches that failure.
            this(
                    jo.getString("version"),
                    jo.getString("packageName"),
                    jo.getString("metaUrl"),
                    jo.getString("baseUrl"),
                    jo.getLong("metaSize"),
                    jo.getLong("baseSize"),
                    ChunkInfo.parseLine(jo.getString("segments")),
                    parseIcons(jo.getString("icons")));
        }

        private static List<String> parseIcons(String line) {
            // Drops the first and last characters, expected to be brackets, and splits on commas.
            if (line.length() <= 2) {
                return new ArrayList<>();
            }
            // Example: "[a.png, b.png]" gives ["a.png", "b.png"], while "[]" or anything shorter
            // gives an empty list.
            String[] icons = line.substring(1, line.length() - 1).split(",");
            List<String> list = new ArrayList<>();
            for (String icon : icons) {
                list.add(icon.trim());
            }
            return list;
        }


        public boolean isOutOfDate() {
            // 1000 * 60 * 60 = 3600000 ms, so info older than one hour is stale, and
            // getInfoByCache then drops it and fetches again.
            return AndroidUtils.now() - fetchedAt > 1000 * 60 * 60;
        }


        public boolean isVersionOK() {
            // Any other catalogue version makes getInfo report no info. Because save does not
            // write version, an ApkInfo filled by load keeps "" from the no-arg constructor.
            return version.equals("9");
        }

        /**
         * Each line must be key=value naming a declared field; a line without "=" is skipped. Final
         * fields are set through reflection. Any bad key stops loading and returns false, leaving
         * earlier fields already set.
         */
        public boolean load(File file) {
            String[] lines = FileIo.readLines(file);
            for (String line : lines) {
                // Limit 2 keeps any further "=" inside the value.
                String[] ss = line.split("=", 2);
                if (ss.length < 2) {
                    continue;
                }
                String key = ss[0];
                String value = ss[1];
                Object val = value;
                try {
                    // The key must match a field name exactly; an unknown key throws
                    // NoSuchFieldException.
                    Field field = ApkInfo.class.getDeclaredField(key);
                    field.setAccessible(true);
                    // Only long fields are parsed, and every other field receives the raw string,
                    // so a key naming a list field such as chunks makes set throw and load return
                    // false.
                    if (field.getType() == long.class) {
                        val = Long.parseLong(value);
                    }
                    field.set(this, val);
                } catch (Throwable ex) {
                    ThrowableExtension.printStackTrace(ex);
                    return false;
                }
            }
            return true;
        }

        /**
         * Writes five fields as key=value lines that load can read back; version, chunks, icons
         * and fetchedAt are not written.
         */
        public boolean save(File file) {
            String data = "";
            data += "packageName=" + packageName + '\n';
            data += "metaUrl=" + metaUrl + '\n';
            data += "baseUrl=" + baseUrl + '\n';
            data += "metaSize=" + metaSize + '\n';
            data += "baseSize=" + baseSize + '\n';
            return FileIo.writeText(file, data);
        }


        public void show() {
            AppLog.info("MetaStreamingApk Info", packageName);
            AppLog.info("MetaStreamingApk Info", metaUrl, metaSize);
            AppLog.info("MetaStreamingApk Info", baseUrl, baseSize);
            if (chunks != null) {
                for (ChunkInfo chunk : chunks) {
                    chunk.show();
                }
            }
        }
    }

    /**
     * Package name → fetched ApkInfo, guarded by its own monitor.
     */
    private static final Map<String, ApkInfo> cache = new HashMap<>();
    /**
     * Names of streamable packages from the last successful sync, guarded by its own monitor and
     * empty until a sync succeeds.
     */
    private static final Set<String> list = new HashSet<>();

    /**
     * True while syncList runs. It is read without a lock, so concurrent callers return early
     * instead of waiting.
     */
    private static volatile boolean syncing;
    private static volatile long lastSyncTime;


    public static void asyncAutoGetList() {
        autoGetList0(true);
    }


    /**
     * Returns without syncing when a sync is running, or when the list is non-empty and less than
     * 60 * 60 * 1000 = 3600000 ms old; otherwise it syncs on a background task or on the calling
     * thread.
     */
    private static void autoGetList0(boolean async) {
        if (syncing) {
            return;
        }
        synchronized (list) {
            if (list.size() > 0
                    && AndroidUtils.now() - lastSyncTime < 60 * 60 * 1000) {
                return;
            }
        }
        // Checked again after the list lock, which the caller may have waited for.
        if (syncing) {
            return;
        }
        if (async) {
            AsyncTaskRunner.execute(StreamingApkManager::syncList);
        } else {
            syncList();
        }
    }

    public static ApkInfo getInfo(String packageName) {
        ApkInfo info = getInfoFromList(packageName);
        // Null unless the package is listed, its info is cached or fetched, and the version check
        // passes. An empty list only schedules an async sync, so calls return null until that sync
        // fills the list.
        if (info == null || !info.isVersionOK()) {
            return null;
        }
        return info;
    }

    /**
     * Fetches the package's streaming info from the catalogue and caches it; null when the fetch
     * or the parse fails.
     */
    private static ApkInfo getInfo0(String packageName) {
        // Blocking request for "/" + packageName; a null JSON object from the response means no
        // info.
        JSONObject jo = StreamingInfoUrl.INSTANCE.get("/" + packageName).toJsonObject();
        if (jo == null) {
            return null;
        }
        try {
            ApkInfo info = new ApkInfo(jo);
            synchronized (cache) {
                cache.put(packageName, info);
            }
            return info;
        } catch (Throwable e) {
            AppLog.warn("MetaStreamingApk", "getInfo0", packageName, e);
            return null;
        }
    }

    private static ApkInfo getInfoByCache(String packageName) {
        synchronized (cache) {
            AppLog.info("MetaStreamingApk", "getInfoByCache", "size", cache.size());
            // A cache hit younger than an hour is returned. A stale one is removed and fetched
            // again outside the lock, so concurrent callers may fetch the same package twice, with
            // the later put winning.
            if (cache.containsKey(packageName)) {
                ApkInfo info = cache.get(packageName);
                if (info.isOutOfDate()) {
                    cache.remove(packageName);
                } else {
                    return info;
                }
            }
        }
        return getInfo0(packageName);
    }

    private static ApkInfo getInfoFromList(String packageName) {
        synchronized (list) {
            AppLog.info("MetaStreamingApk", "getInfoFromList", packageName, "size", list.size());
            if (list.size() <= 0) {
                autoGetList0(true);
                AppLog.info("MetaStreamingApk", "getInfoFromList list empty");
                return null;
            }
            if (!list.contains(packageName)) {
                AppLog.info("MetaStreamingApk", "getInfoFromList list not contains");
                return null;
            }
        }
        return getInfoByCache(packageName);
    }

    public static Set<String> getList() {
        synchronized (list) {
            // Returns a copy so callers can iterate without holding the lock.
            return new HashSet<>(list);
        }
    }

    public static void show() {
        synchronized (list) {
            AppLog.info("MetaStreamingApk", "------- list -------");
            Iterator<String> iterator = list.iterator();
            while (iterator.hasNext()) {
                AppLog.info("MetaStreamingApk", iterator.next());
            }
        }
        synchronized (cache) {
            for (ApkInfo info : cache.values()) {
                info.show();
            }
        }
    }

    public static void syncAutoGetList() {
        autoGetList0(false);
    }


    private static void syncList() {
        if (syncing) {
            return;
        }
        // The flag stays set for all retries, so autoGetList0 callers skip while they run.
        syncing = true;
        syncList0(3);
        syncing = false;
    }

    /**
     * Replaces the list with the catalogue's package names, trying up to retryTimes times; a
     * failed sync keeps the old list.
     */
    private static void syncList0(int retryTimes) {
        // A null result means that try failed, and the next one starts immediately with no delay.
        for (int i = 0; i < retryTimes; i++) {
            Set<String> names = StreamingInfoUrl.INSTANCE.get("/list").toStringList(new HashSet<>());
            if (names != null) {
                synchronized (list) {
                    list.clear();
                    list.addAll(names);
                    // Set inside the same lock as the list, so autoGetList0 sees the new list and
                    // its time together.
                    lastSyncTime = AndroidUtils.now();
                }
                return;
            }
        }
    }
}
