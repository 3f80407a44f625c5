package core.meta.metaapp.streaming;

import android.util.Base64;

import bridge.core.KibanaHelper;

import com.tencent.ados.BaseDownloader;
import com.tencent.ados.FileIo;
import com.tencent.ados.PluginFiles;
import com.tencent.ados.HttpClientHolder;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.clvoc.server.extension.AppService;
import core.meta.metaapp.clvoc.server.override.MAppManagerService;
import core.meta.metaapp.common.progress.ProgressHolder;
import core.meta.metaapp.common.serialize.item.AppInfo;
import core.meta.metaapp.common.serialize.item.ZipInfo;
import core.meta.metaapp.common.utils.HashUtils;
import core.meta.metaapp.common.zip.ZipCentralDirectory;
import core.meta.metaapp.common.zip.ZipLocalFile;
import core.meta.metaapp.setting.Mode;
import core.meta.metaapp.streaming.StreamingApkManager.ApkInfo;
import core.meta.metaapp.streaming.StreamingApkManager.ChunkInfo;

import loopback.LoopbackServer;
import loopback.StreamingCatalogue;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import meta.core.os.AppDirs;
import meta.core.server.pm.PackageSetting;
import meta.core.server.pm.PackageSettingsRegistry;
import meta.core.server.pm.parser.VPackage;
import testutil.TestApks;

import static com.tencent.ados.InstallStepsTest.waitFor;
import static core.meta.metaapp.common.ZipTest.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private LoopbackServer files;
    private StreamingCatalogue catalogue;

    @Before
    public void start() throws Exception {
        MetaCore.get().startup(RuntimeEnvironment.getApplication());
        root = tmp.newFolder("www");
        files = new LoopbackServer(root);
        catalogue = new StreamingCatalogue(root, files);
        // HTTPS catalogue requests are routed through the loopback catalogue by these proxy
        // properties. HttpClientHolder.reset below makes the client pick them up.
        System.setProperty("https.proxyHost", catalogue.host());
        System.setProperty("https.proxyPort", String.valueOf(catalogue.port()));
        ((Set<?>) ReflectionHelpers.getStaticField(StreamingApkManager.class, "list")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(StreamingApkManager.class, "cache")).clear();
        HttpClientHolder.reset();
        PackageSettingsRegistry.pendingPackages.clear();
    }

    @After
    public void stop() throws Exception {
        // The proxy is removed, so later tests don't route through a closed catalogue.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        catalogue.close();
        files.close();
    }

    private byte[] serve(String path, String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        FileIo.writeBytes(new File(root, path), data);
        return data;
    }

    @Test
    public void catalogueInfoIsFetchedCachedRefreshedAndVersionChecked() {
        serve("com.game/base.apk", "full apk");
        byte[] fake = serve("com.game/fake.apk", "fake apk");
        serve("com.game/sequence.bytes", "sequence");
        new File(root, "notes").mkdirs();
        // Only folders holding files are listed; the empty "notes" folder is not.
        StreamingApkManager.syncAutoGetList();
        assertEquals(Collections.singleton("com.game"), StreamingApkManager.getList());

        ApkInfo info = StreamingApkManager.getInfo("com.game");
        assertEquals(files.url("com.game/base.apk"), info.baseUrl);
        ChunkInfo chunk = info.chunks.get(0);
        assertEquals(Arrays.asList("FAKE_APK", "fake.apk", true), Arrays.asList(chunk.typeName, chunk.fileName, chunk.needDownload));
        byte[] meta = FileIo.readBytes(new File(root, "com.game/meta"));
        int from = (int) (chunk.pos + chunk.contentOffset);
        // The fake apk's bytes sit inside meta at the chunk's pos plus contentOffset.
        assertArrayEquals(fake, Arrays.copyOfRange(meta, from, from + (int) chunk.contentSize));
        assertEquals(2, info.chunks.size());

        // Info is reused while it is fresh. Moving fetchedAt back two hours forces a fetch, which
        // the request log shows as a second info call.
        assertSame(info, StreamingApkManager.getInfo("com.game"));
        info.fetchedAt -= 2 * 3600 * 1000;
        assertNotSame(info, StreamingApkManager.getInfo("com.game"));
        assertEquals(Arrays.asList("GET /streaming/info/list HTTP/1.1", "GET /streaming/info/com.game HTTP/1.1",
                "GET /streaming/info/com.game HTTP/1.1"), catalogue.requests);
        assertNull(StreamingApkManager.getInfo("com.other"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void catalogueRulesAndErrors() throws Exception {
        serve("com.game/base.apk", "full apk");
        StreamingApkManager.syncAutoGetList();
        ApkInfo info = StreamingApkManager.getInfo("com.game");
        assertEquals(Arrays.asList(Collections.emptyList(), Collections.emptyList()), Arrays.asList(info.icons, info.chunks));
        // the catalogue is down: its proxy port is one that nothing listens on any more
        try (ServerSocket down = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyPort", String.valueOf(down.getLocalPort()));
        }
        HttpClientHolder.reset();
        // Both timestamps are zeroed, so the info and the list are refetched now instead of being
        // served from cache or held back by the sync interval.
        info.fetchedAt = 0;
        ReflectionHelpers.setStaticField(StreamingApkManager.class, "lastSyncTime", 0L);
        StreamingApkManager.syncAutoGetList();
        // When the fetch fails, no info is returned, but the previously synced list is kept.
        assertNull(StreamingApkManager.getInfo("com.game"));
        assertEquals(Collections.singleton("com.game"), StreamingApkManager.getList());

        ApkInfo old = new ApkInfo("8", "com.old", "", "", 0, 0, null, null);
        ((Set<String>) ReflectionHelpers.getStaticField(StreamingApkManager.class, "list")).add("com.old");
        ((Map<String, ApkInfo>) ReflectionHelpers.getStaticField(StreamingApkManager.class, "cache")).put("com.old", old);
        // An entry in this form is not returned, even when it is both listed and cached.
        assertNull(StreamingApkManager.getInfo("com.old"));
        new ApkInfo().show();

        File ini = new File(tmp.getRoot(), "info.ini");
        new ApkInfo("com.q", "http://h/m?a=b", "http://h/b?c=d", 3, 4).save(ini);
        // A trailing newline must not break loading.
        FileIo.writeText(ini, new String(FileIo.readBytes(ini), StandardCharsets.UTF_8) + "\n");
        ApkInfo loaded = new ApkInfo();
        assertTrue(loaded.load(ini));
        // URLs containing "?" and "=" survive the round trip; the loaded baseSize is the fifth
        // argument, 4.
        assertEquals(Arrays.asList("com.q", "http://h/m?a=b", "http://h/b?c=d", 4L),
                Arrays.asList(loaded.packageName, loaded.metaUrl, loaded.baseUrl, loaded.baseSize));
        FileIo.writeText(ini, "nosuch=1");
        // A file with none of the known keys fails to load.
        assertFalse(loaded.load(ini));
    }

    @Test
    public void aSavedInfoWithEmptyFieldsLoadsBack() {
        File ini = new File(tmp.getRoot(), "empty.ini");
        new ApkInfo("com.e", "", "", 0, 0).save(ini);
        ApkInfo loaded = new ApkInfo("com.x", "m", "b", 1, 1);
        // Empty saved fields overwrite the values already in the target instead of leaving them.
        assertTrue(loaded.load(ini));
        assertEquals(Arrays.asList("com.e", "", ""), Arrays.asList(loaded.packageName, loaded.metaUrl, loaded.baseUrl));
    }

    private static void install(String packageName) {
        VPackage pkg = new VPackage();
        pkg.packageName = packageName;
        PackageSettingsRegistry.register(pkg, new PackageSetting());
    }

    @Test
    public void readsAreRecordedAndSavedWithTheDeviceHeader() throws Exception {
        File dir = AppDirs.getAppDir("com.game");
        zip(new File(dir, "base.apk"), "a.txt", "aaaa", "b.txt", "bbbbbbbb");
        ZipInfo zipInfo = new ZipInfo();
        assertTrue(zipInfo.tryGetInfo(dir.getPath()));
        File file = new File(dir, StreamingReporter.ZIP_READ_FILE);
        ZipReadInfo reads = new ZipReadInfo(zipInfo, file);
        ReflectionHelpers.setField(reads.deviceInfo, "width", 1234);
        int b = (int) zipInfo.segments.get(1).getStart();
        // Reads are grouped by zip entry. b.txt keeps its lowest priority, 1, and ui is true if
        // any read had it set. a.txt was never read and gets Integer.MAX_VALUE. The read at b +
        // 1000 lies past every entry and changes nothing, so its priority 0 never appears.
        reads.addInf(b + 1, b + 2, 3, true);
        reads.addInf(b, b + 1, 1, false);
        reads.addInf(b + 1000, b + 1001, 0, true);
        reads.collectInfo();
        ZipReadInfo saved = FileIo.readSerialized(file, new ZipReadInfo(file));
        assertEquals(1234, (int) ReflectionHelpers.getField(saved.deviceInfo, "width"));
        assertEquals(Arrays.asList(Integer.MAX_VALUE, false, 1, true), Arrays.asList(saved.segments.get(0).priority,
                saved.segments.get(0).ui, saved.segments.get(1).priority, saved.segments.get(1).ui));

        File segmentsFile = new File(dir, StreamingReporter.REQUIRED_SEGMENTS_FILE);
        RequiredSegmentsInfo segments = new RequiredSegmentsInfo(segmentsFile);
        segments.collectInfo();
        // An empty record is not written.
        assertFalse(segmentsFile.exists());
        segments.addInf(7, 4096, 512);
        // The same segment added twice is kept twice.
        segments.addInf(7, 4096, 512);
        segments.collectInfo();
        RequiredSegmentsInfo read = FileIo.readSerialized(segmentsFile, new RequiredSegmentsInfo(segmentsFile));
        assertEquals(2, read.segments.size());
        assertEquals(Arrays.asList(7, 4096, 512), Arrays.asList(read.segments.get(1).index, read.segments.get(1).offset,
                read.segments.get(1).size));
    }

    /**
     * Uploads may arrive from a worker thread, so the list is synchronized.
     */
    static final List<Object[]> REPORTS = Collections.synchronizedList(new ArrayList<>());

    public static void hostUpload(String event, Map<String, Object> extra) {
        REPORTS.add(new Object[]{event, extra});
    }

    @Test
    public void theApkCentralDirectoryIsHashedAndReported() throws Exception {
        KibanaHelper.setImpl(getClass().getMethod("hostUpload", String.class, Map.class));
        REPORTS.clear();
        File apk = zip(PluginFiles.baseApk("com.game"), "a.txt", "aaaa");
        byte[] data = FileIo.readBytes(apk);
        ByteBuffer end = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The end record of a zip without a comment is 22 bytes long. The central directory's size
        // is 10 bytes before the end and its offset is 6 bytes before the end. The hash covers
        // exactly that range.
        int size = end.getInt(data.length - 10), offset = end.getInt(data.length - 6);
        String sha1 = HashUtils.SHA1.digest(Arrays.copyOfRange(data, offset, offset + size));
        assertEquals(sha1, StreamingReporter.getApkHash(apk));
        assertNull(StreamingReporter.getApkHash(new File(apk.getParent(), "none.apk")));

        StreamingReporter.uploadApkUrl("com.game", "http://h/game.apk");
        FileIo.writeText(new File(apk.getParent(), "streaming_base.ini"), "baseUrl=http://h/base.apk");
        RequiredSegmentsInfo segments = new RequiredSegmentsInfo(new File(apk.getParent(), StreamingReporter.REQUIRED_SEGMENTS_FILE));
        segments.addInf(1, 0, 4);
        segments.save();
        StreamingReporter.startUpload();
        waitFor(() -> REPORTS.size() >= 2);
        assertEquals(2, REPORTS.size());
        assertEquals("streaming_apk_url", REPORTS.get(0)[0]);
        assertEquals(Arrays.asList("com.game", "http://h/game.apk", sha1), values(REPORTS.get(0)[1], "packageName", "url", "sha1"));
        assertEquals("streaming_required_segments", REPORTS.get(1)[0]);
        // The segments report takes its url from streaming_base.ini, and its record is the saved
        // segments, Base64 encoded without line breaks.
        assertEquals(Arrays.asList("http://h/base.apk", sha1, Base64.encodeToString(segments.serialize(), Base64.NO_WRAP)),
                values(REPORTS.get(1)[1], "url", "sha1", "record"));
    }

    private static List<Object> values(Object map, String... keys) {
        List<Object> values = new ArrayList<>();
        for (String key : keys) {
            values.add(((Map<?, ?>) map).get(key));
        }
        return values;
    }

    @Test
    public void theEngineOfAnInstalledAppIsToldByItsLibraries() {
        String[] names = {"com.unity", "air.game", "com.cocos", "com.plain", "air.nolib"};
        String[] libs = {"libunity.so", "liblibCore.so", "libcocos2dcpp.so", "libmain.so", null};
        List<String> types = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            install(names[i]);
            if (libs[i] != null) {
                FileIo.writeText(new File(AppDirs.getAppDir(names[i]), "lib/" + libs[i]), "");
            }
            // The engine is told by the library file name. An unknown library, no library at all,
            // and a package that is not installed each get their own fallback.
            types.add(AppType.getTypeString(AppType.getType(names[i])));
        }
        types.add(AppType.getTypeString(AppType.getType("com.absent")));
        assertEquals(Arrays.asList("UNITY", "ADOBE_AIR", "COCOS", "OTHER", "OTHER", "NOT_INSTALLED"), types);
    }

    @Test
    public void listedAppsWithAndWithoutLibrariesAreInstalledByStreamingThroughTheAppService() throws Exception {
        String[] names = {"com.stream", "com.nolib"};
        List<byte[]> apks = new ArrayList<>();
        for (String name : names) {
            File full = TestApks.build(tmp.getRoot(), name, name + ".full.apk", "classes.dex", "dex");
            byte[] apk = FileIo.readBytes(full);
            apks.add(apk);
            File dir = new File(root, name);
            FileIo.writeBytes(new File(dir, "base.apk"), apk);
            FileIo.writeBytes(new File(dir, "fake.apk"), apk);
            // The copy wrapped in hole.zip has the bytes of classes.dex zeroed.
            byte[] hollow = apk.clone();
            for (ZipLocalFile entry : ZipCentralDirectory.readEntries(full)) {
                if (entry.getName().equals("classes.dex")) {
                    Arrays.fill(hollow, (int) entry.getStart(), (int) entry.getEnd(), (byte) 0);
                }
            }
            try (OutputStream out = new FileOutputStream(new File(dir, "hole.zip"))) {
                TestApks.zip(out, "base.apk", hollow);
            }
            serve(name + "/streaming.bytes", "index");
            serve(name + "/sequence.bytes", "sequence");
        }
        // only the first has native libraries
        File lib = tmp.newFile("libgame.so");
        try (SevenZOutputFile out = new SevenZOutputFile(new File(root, "com.stream/lib.7z"))) {
            out.putArchiveEntry(out.createArchiveEntry(lib, "libgame.so"));
            out.write("elf".getBytes(StandardCharsets.UTF_8));
            out.closeArchiveEntry();
        }
        StreamingApkManager.syncAutoGetList();

        List<String> events = Collections.synchronizedList(new ArrayList<>());
        AtomicBoolean running = new AtomicBoolean();
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            AppInfo info = new AppInfo();
            info.packageName = name;
            // The second is asked for once the worker runs the first (only a running install
            // reports progress), and as less urgent, so it is queued behind it and interrupts nothing.
            AppService.get().prepareApp(info, ProgressHolder.BridgedProgress.wrap((event, args) -> {
                if (event.equals("onProgress")) {
                    running.set(true);
                }
                if (event.equals("onComplete")) {
                    events.add(name + Arrays.toString(args));
                }
            }), i, false);
            waitFor(running::get);
        }
        waitFor(() -> events.size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("com.stream[true]", "com.nolib[true]")), new HashSet<>(events));
        for (int i = 0; i < names.length; i++) {
            assertTrue(MAppManagerService.get().isAppInstalled(names[i]));
            File appDir = AppDirs.getAppDir(names[i]);
            assertArrayEquals(apks.get(i), FileIo.readBytes(new File(appDir, "base.apk")));
            assertEquals(Arrays.asList("index", "sequence"), Arrays.asList(new String(FileIo.readBytes(new File(appDir, "streaming.bytes"))),
                    new String(FileIo.readBytes(new File(appDir, "sequence.bytes")))));
            assertEquals(files.url(names[i] + "/base.apk"), BaseUrlReader.getBaseUrl(names[i]));
        }
        assertEquals("elf", new String(FileIo.readBytes(new File(AppDirs.getAppDir("com.stream"), "lib/libgame.so"))));
        Set<String> fetched = new HashSet<>();
        for (String request : files.requests) {
            fetched.add(request.split(" ")[1]);
        }
        // From the file server, only the two meta files are requested, nine requests in all.
        assertEquals(new HashSet<>(Arrays.asList("/com.stream/meta", "/com.nolib/meta")), fetched);
        assertEquals(9, files.requests.size());
    }

    @Test
    public void anInstalledStreamingAppIsPreDownloadedInTheBackgroundAndMarkedComplete() throws Exception {
        byte[] full = new byte[100 * 1024];
        new Random(1).nextBytes(full);
        FileIo.writeBytes(new File(root, "com.game/base.apk"), full);
        File apk = PluginFiles.baseApk("com.game");
        // A zero-filled apk of the full length stands in for the undownloaded app, and
        // streaming_base.ini tells where the real bytes are.
        FileIo.writeBytes(apk, new byte[full.length]);
        FileIo.writeText(new File(apk.getParent(), "streaming_base.ini"), "baseUrl=" + files.url("com.game/base.apk"));
        install("com.game");
        install("com.done");
        FileIo.writeText(new File(AppDirs.getAppDir("com.done"), "streaming_base.ini"), "baseUrl=" + files.url("none"));
        CompleteMarker.INSTANCE.makeComplete("com.done");
        install("com.plain");
        // com.done is already marked complete, and com.plain has no base url, so only com.game
        // needs the pre-download.
        assertEquals(Collections.singletonList("com.game"), MAppManagerService.get().getInstalledStreamingNeedPreDownloadPackageNames());

        AtomicInteger writers = ReflectionHelpers.getStaticField(BaseDownloader.class, "activeWriters");
        // An extra active writer acts as another download in progress, which makes the
        // pre-download wait.
        writers.incrementAndGet();
        Mode.CURRENT = 3;
        PreDownloadManager manager = PreDownloadManager.INSTANCE.get();
        try {
            MetaCore.get().startup(RuntimeEnvironment.getApplication());
            waitFor(() -> ReflectionHelpers.getField(manager, "currentTask") != null);
            // the task is held, fetching nothing, for two of its back-offs while the other download runs
            for (long end = System.currentTimeMillis() + 1024; System.currentTimeMillis() < end; Thread.sleep(10)) {
                assertTrue(files.requests.isEmpty());
            }
            // Once the writer is released, the waiting task can start fetching.
            writers.decrementAndGet();
            waitFor(() -> CompleteMarker.INSTANCE.isComplete("com.game"));
            assertArrayEquals(full, FileIo.readBytes(apk));
            // The download goes in 64 KiB ranges, so 102400 bytes take two: 0-65535 and
            // 65536-131071, the last one running past the end of the file.
            assertEquals(Arrays.asList("GET /com.game/base.apk bytes=0-65535", "GET /com.game/base.apk bytes=65536-131071"),
                    files.requests);
            assertTrue(MAppManagerService.get().getInstalledStreamingNeedPreDownloadPackageNames().isEmpty());
        } finally {
            Mode.CURRENT = 0;
            // the loop goes on for the rest of the run: it waits from now on
            ReflectionHelpers.setField(manager, "waitMillis", Long.MAX_VALUE);
        }
    }
}
