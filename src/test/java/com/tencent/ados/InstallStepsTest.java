package com.tencent.ados;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;

import ZTv0.n13.NSt56.l1char.ndk119;

import core.meta.metaapp.clvoc.client.InstantUpgrader;
import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.clvoc.server.override.MAppManagerService;
import core.meta.metaapp.common.progress.WeightedProgress;
import core.meta.metaapp.common.progress.interfaces.IProgress;
import core.meta.metaapp.common.utils.ErrorCollector;

import loopback.LoopbackServer;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;

import meta.core.os.AppDirs;
import meta.core.server.pm.PackageSettingsRegistry;
import testutil.TestApks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.TestApks.zip;

@RunWith(RobolectricTestRunner.class)
public class InstallStepsTest {
    private static final String PKG = "com.example.game";
    private final ErrorCollector errors = new ErrorCollector("test");
    private Application app;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void start() {
        PackageSettingsRegistry.packages.clear();
        app = RuntimeEnvironment.getApplication();
        MetaCore.get().startup(app);
    }

    /**
     * Waits for a result that other threads bring, running what they post to the main thread.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 10 ms for up to 30 seconds. The test runs on the main looper, so posted
        // callbacks run only when it is idled here.
        for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the host's launcher activity be found, as restarts look it up.
     */
    public static void launcher(Application app) {
        // The host's own launcher entry is registered so a restart can find an activity to start.
        ComponentName main = new ComponentName(app, Activity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * An APK of PKG made by aapt, with the entries added.
     */
    private File apk(String name, Object... entries) throws Exception {
        // Entries are name/content pairs.
        return TestApks.build(tmp.getRoot(), PKG, name, entries);
    }

    @Test
    public void dexOptimizedOnceWhileItsRecordMatches() throws Exception {
        File apk = apk("base.apk", "classes.dex", "dex");
        File oat = AppDirs.getOatDir(PKG);
        assertTrue(DexOptimizer.optimize(PKG, apk, oat, () -> false, false, errors));
        // Here the optimized output is a byte copy of the APK.
        assertArrayEquals(FileIo.readBytes(apk), FileIo.readBytes(oat));
        // Overwriting the output with zeros of the same length shows whether the next call skips
        // it.
        byte[] same = new byte[(int) oat.length()];
        Files.write(oat.toPath(), same);
        assertTrue(DexOptimizer.optimize(PKG, apk, oat, () -> false, false, errors));
        assertArrayEquals("skipped while the record matches", same, FileIo.readBytes(oat));
        // Appending one byte changes the APK, so its record no longer matches and the work is done
        // again.
        Files.write(apk.toPath(), new byte[]{1}, StandardOpenOption.APPEND);
        assertTrue(DexOptimizer.optimize(PKG, apk, oat, () -> false, false, errors));
        assertArrayEquals("done again for a changed APK", FileIo.readBytes(apk), FileIo.readBytes(oat));
    }

    @Test
    public void dexOptimizeFailsWithoutItsSourceOrWhenInterrupted() throws Exception {
        File apk = apk("base.apk", "classes.dex", "dex");
        File oat = AppDirs.getOatDir(PKG);
        assertFalse(DexOptimizer.optimize(PKG, new File(tmp.getRoot(), "none.apk"), oat, () -> false, false, errors));
        // An interrupt check that returns true makes the call fail and leave no output behind.
        assertFalse(DexOptimizer.optimize(PKG, apk, oat, () -> true, false, errors));
        assertFalse(oat.exists());
    }

    @Test
    public void libsOfTheDeviceAbiExtractedOnceWhileLibInfMatches() throws Exception {
        // Only the device ABI folder is used. libx.so exists in no other folder and is still taken
        // from it, while the x86 copy of libgame.so is ignored.
        File apk = apk("libs.apk", "lib/armeabi-v7a/libgame.so", "v7a", "lib/x86/libgame.so", "x86", "lib/armeabi-v7a/libx.so", "x");
        File libDir = new File(tmp.getRoot(), "lib");
        assertTrue(LibExtractor.extract(apk, apk, libDir, new HashSet<>(), () -> false, IProgress.EMPTY, errors));
        assertEquals("v7a", FileIo.readString(new File(libDir, "libgame.so")));
        assertEquals("x", FileIo.readString(new File(libDir, "libx.so")));
        // A changed library on disk is not restored while lib.inf still matches the APK.
        Files.write(new File(libDir, "libgame.so").toPath(), "V7A".getBytes());
        assertTrue(LibExtractor.extract(apk, apk, libDir, new HashSet<>(), () -> false, IProgress.EMPTY, errors));
        assertEquals("skipped while lib.inf matches", "V7A", FileIo.readString(new File(libDir, "libgame.so")));
    }

    @Test
    public void libsOfNoUsableAbiAreNone() throws Throwable {
        File apk = apk("x86.apk", "lib/x86/libgame.so", "x86");
        File libDir = new File(tmp.getRoot(), "lib");
        // No usable ABI means an empty set, yet extract still succeeds and writes nothing.
        assertTrue(LibExtractor.getLibFiles(apk).isEmpty());
        assertTrue(LibExtractor.extract(apk, apk, libDir, new HashSet<>(), () -> false, IProgress.EMPTY, errors));
        assertFalse(new File(libDir, "libgame.so").exists());
        assertTrue(ApkEntryFilter.accepts("lib/x86/libgame.so", 1));
        assertFalse("masks are single keys", ApkEntryFilter.accepts("lib/armeabi/libgame.so", 3));
        assertTrue(ApkEntryFilter.accepts("classes2.dex", 32));
        assertTrue(ApkEntryFilter.accepts("META-INF/CERT.RSA", 512));
    }

    @Test
    public void libsExtractedForANullNameSet() throws Exception {
        File apk = apk("libs.apk", "lib/armeabi-v7a/libgame.so", "v7a");
        File libDir = new File(tmp.getRoot(), "lib");
        // A null name set is accepted, and lib.inf is still written.
        assertTrue(LibExtractor.extract(apk, apk, libDir, null, () -> false, IProgress.EMPTY, errors));
        assertEquals("v7a", FileIo.readString(new File(libDir, "libgame.so")));
        assertTrue(new File(libDir, "lib.inf").exists());
    }

    @Test
    public void libsOfTheChosenAbiFolderOnlyWhenItsNameStartsAnother() throws Throwable {
        String[] abis = Build.SUPPORTED_ABIS;
        // SUPPORTED_ABIS is static, so it is restored in finally for later tests.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"armeabi"});
        try {
            File apk = apk("libs.apk", "lib/armeabi/libgame.so", "v5", "lib/armeabi-v7a/libv7.so", "v7a");
            // "lib/armeabi-v7a/" begins with "lib/armeabi" but must not be taken as the armeabi
            // folder.
            assertEquals(Collections.singleton("lib/armeabi/libgame.so"), LibExtractor.getLibFiles(apk));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        }
    }

    /**
     * Writes a 24-byte little-endian header and then the data. The header holds the name length 4,
     * "name", the type, the data length as a long, and a zero int: 4+4+4+8+4 bytes.
     */
    public static void record(ByteArrayOutputStream out, int type, byte[] data) {
        ByteBuffer head = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        head.putInt(4).put("name".getBytes()).putInt(type).putLong(data.length).putInt(0);
        out.write(head.array(), 0, head.position());
        out.write(data, 0, data.length);
    }

    @Test
    public void streamingContainerInstalledRegisteredAndReset() throws Exception {
        // The hole has the same length as the payload, so every offset in the APK stays put.
        // ISO-8859-1 maps each byte to one char and back unchanged.
        byte[] fake = FileIo.readBytes(apk("fake.apk", "assets/data.bin", "PAYLOAD-PAYLOAD"));
        String all = new String(fake, StandardCharsets.ISO_8859_1);
        byte[] holeApk = all.replace("PAYLOAD-PAYLOAD", "---------------").getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream hole = new ByteArrayOutputStream();
        zip(hole, "base.apk", holeApk);
        File sevenZ = new File(tmp.getRoot(), "lib.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(sevenZ)) {
            SevenZArchiveEntry entry = new SevenZArchiveEntry();
            entry.setName("libgame.so");
            out.putArchiveEntry(entry);
            out.write("lib".getBytes());
            out.closeArchiveEntry();
        }
        ByteArrayOutputStream container = new ByteArrayOutputStream();
        // An 8-byte zero header comes before the records.
        container.write(new byte[8], 0, 8);
        // From the results: type 3 holds the zipped APK with the hole, 1 the 7z libraries, 2 the
        // bytes that fill the hole, 4 streaming.bytes and 6 sequence.bytes.
        record(container, 3, hole.toByteArray());
        record(container, 1, FileIo.readBytes(sevenZ));
        record(container, 2, fake);
        record(container, 4, "LE".getBytes());
        record(container, 5, "BE".getBytes());
        record(container, 6, "SEQ".getBytes());
        File file = new File(tmp.getRoot(), "game.stream");
        Files.write(file.toPath(), container.toByteArray());

        assertTrue(StreamingInstaller.install(PKG, file.getPath(), "http://cdn/game/"));
        File appDir = AppDirs.getAppDir(PKG);
        assertArrayEquals("the hole filled from fake.apk", fake, FileIo.readBytes(new File(appDir, "base.apk")));
        assertEquals("lib", FileIo.readString(new File(appDir, "lib/libgame.so")));
        assertEquals("LE", FileIo.readString(new File(appDir, "streaming.bytes")));
        assertEquals("SEQ", FileIo.readString(new File(appDir, "sequence.bytes")));
        assertTrue(FileIo.readString(new File(appDir, "streaming_base.ini")).contains("baseUrl=http://cdn/game/\n"));
        assertTrue(MAppManagerService.get().isAppInstalled(PKG));

        // Both files are damaged to show that reset rebuilds them from the container.
        Files.write(new File(appDir, "base.apk").toPath(), holeApk);
        Files.write(new File(appDir, "streaming.bytes").toPath(), "broken".getBytes());
        assertTrue(StreamingInstaller.reset(PKG));
        assertArrayEquals(fake, FileIo.readBytes(new File(appDir, "base.apk")));
        assertEquals("LE", FileIo.readString(new File(appDir, "streaming.bytes")));
    }

    @Test
    public void streamingContainerCutShortFails() throws Exception {
        ByteArrayOutputStream container = new ByteArrayOutputStream();
        container.write(new byte[8], 0, 8);
        record(container, 6, "SEQ".getBytes());
        File file = new File(tmp.getRoot(), "game.stream");
        // Dropping the last byte leaves the final record short, so the install fails and nothing
        // is registered.
        Files.write(file.toPath(), java.util.Arrays.copyOf(container.toByteArray(), container.size() - 1));
        assertFalse(StreamingInstaller.install(PKG, file.getPath(), "http://cdn/game/"));
        assertFalse(MAppManagerService.get().isAppInstalled(PKG));
    }

    @Test
    public void streamingIIDownloadedWithResumeUnpackedAndServedBySegment() throws Exception {
        File root = tmp.newFolder("www");
        try (LoopbackServer server = new LoopbackServer(root)) {
            ByteArrayOutputStream pack = new ByteArrayOutputStream();
            // The leading four bytes mark a streaming-II package. plain.apk lacks them and is
            // refused below.
            pack.write(new byte[]{(byte) 0xAD, (byte) 0xDD, (byte) 0xBA, 0});
            zip(pack, "base.apk", "apk", "base.apk.info", PKG + "\n" + server.url("seg/") + "\n", "base.apk.seg", "seg");
            Files.write(new File(root, "game.s2").toPath(), pack.toByteArray());
            Files.write(new File(root, "plain.apk").toPath(), "PK not streaming".getBytes());
            // One 1 MiB segment, with a non-zero byte so it differs from an empty file.
            byte[] segment = new byte[1 << 20];
            segment[7] = 7;
            new File(root, "seg").mkdir();
            Files.write(new File(root, "seg/3").toPath(), segment);
            // The server drops the connection after 100 bytes, so the loader has to resume with a
            // Range request from byte 100.
            server.cutAfter = 100;

            WeightedProgress progress = new WeightedProgress(1, "unpack");
            assertTrue(StreamingLoader.downloadAndUnpack(server.url("game.s2"), PKG, progress));
            assertEquals(1f, progress.progress, 0f);
            assertTrue(server.requests.toString(), server.requests.contains("GET /game.s2 bytes=100-" + (pack.size() - 1)));
            assertEquals("apk", FileIo.readString(new File(AppDirs.getDir(PKG), "base.apk")));
            File streamDir = StreamingLoader.streamDirFor(PKG);
            // The downloaded source is removed once it is unpacked.
            assertFalse(new File(streamDir, "src").exists());
            assertFalse("not a streaming-II package", StreamingLoader.downloadAndUnpack(server.url("plain.apk"), PKG, progress));

            assertTrue(StreamingLoader.loadStreaming(PKG));
            // Asks for segment 3. The file counts as served only once it reaches the full segment
            // length.
            ndk119.stmcb1(3);
            File served = new File(streamDir, "3");
            waitFor(() -> served.length() == segment.length);
            assertArrayEquals(segment, FileIo.readBytes(served));
        }
    }

    @Test
    public void streamingIIDownloadRetriedWhenTheFirstAttemptFailsBeforeItsLength() throws Exception {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        pack.write(new byte[]{(byte) 0xAD, (byte) 0xDD, (byte) 0xBA, 0});
        zip(pack, "base.apk", "apk", "base.apk.info", PKG + "\nseg/\n", "base.apk.seg", "seg");
        AtomicInteger calls = new AtomicInteger();
        // The first request gets 503 with no body (-1), and the second gets the whole package.
        try (LoopbackServer server = new LoopbackServer(tmp.newFolder("www")) {{
                handle("/busy.s2", exchange -> {
                    boolean busy = calls.getAndIncrement() == 0;
                    exchange.sendResponseHeaders(busy ? 503 : 200, busy ? -1 : pack.size());
                    if (!busy) {
                        pack.writeTo(exchange.getResponseBody());
                    }
                    exchange.close();
                });
            }}) {
            assertTrue(StreamingLoader.downloadAndUnpack(server.url("busy.s2"), PKG, new WeightedProgress(1, "unpack")));
            assertEquals("apk", FileIo.readString(new File(AppDirs.getDir(PKG), "base.apk")));
        }
    }

    @Test
    public void streamingIIFromALocalSourceServesItsShortLastSegment() throws Exception {
        // One MiB plus 100 bytes, so segment 1 is the short 100-byte tail.
        byte[] source = new byte[(1 << 20) + 100];
        source[(1 << 20) + 7] = 7;
        File file = new File(tmp.getRoot(), "game.apk");
        Files.write(file.toPath(), source);
        File streamDir = StreamingLoader.streamDirFor(PKG);
        // The info names a local file instead of a URL.
        Files.write(new File(streamDir, "base.apk.info").toPath(), (PKG + "\n" + file.getPath() + "\n").getBytes());
        // Cleared so loadStreaming sets up again, and cleared in finally so later tests do not see
        // a ready loader.
        ReflectionHelpers.setStaticField(StreamingLoader.class, "ready", false);
        try {
            assertTrue(StreamingLoader.loadStreaming(PKG));
            ndk119.stmcb1(1);
            File served = new File(streamDir, "1");
            waitFor(served::exists);
            assertArrayEquals(Arrays.copyOfRange(source, 1 << 20, source.length), FileIo.readBytes(served));
        } finally {
            ReflectionHelpers.setStaticField(StreamingLoader.class, "ready", false);
        }
    }

    /**
     * The text as a zlib stream, as the engine takes each entry of a full resource.
     */
    private static byte[] deflated(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    @Test
    public void streamingIIIResourcesPlacedThenFilledFromTheFullResourceWithDialogAndRestart() throws Exception {
        File root = tmp.newFolder("www");
        try (LoopbackServer server = new LoopbackServer(root)) {
            ByteArrayOutputStream full = new ByteArrayOutputStream();
            // Each entry of the full resource is a zlib stream.
            zip(full, "public/a.txt", deflated("PUB"), "private/b.txt", deflated("PRIV"));
            Files.write(new File(root, "full.zip").toPath(), full.toByteArray());
            // The marker entry holds the full resource URL and its length. Public files go under
            // the files dir, private ones under the app dir, and the "../.." entry must not
            // escape.
            File apk = apk("res.apk", "metaStreamingIII", server.url("full.zip") + "\n" + full.size(),
                    "metaStreamingFiles/public/a.txt", "pub", "metaStreamingFiles/private/b.txt", "priv",
                    "metaStreamingFiles/public/../../escape.txt", "out");
            StreamingResourceCache.extractApk(apk, PKG);
            File a = new File(app.getFilesDir(), PKG + "/a.txt");
            File b = new File(AppDirs.getDir(0, PKG), "b.txt");
            assertEquals(Arrays.asList("pub", "priv"), Arrays.asList(FileIo.readString(a), FileIo.readString(b)));
            assertFalse(new File(app.getFilesDir(), "escape.txt").exists());
            File marker = new File(StreamingLoader.streamDirFor(PKG), "metaStreamingIII");

            // Needed because the restart looks up the launcher activity.
            launcher(app);
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            assertTrue(StreamingResourceCache.startStreaming(PKG));
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals("正在传输游戏资源", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
            assertTrue(marker.exists());
            Intent[] started = new Intent[1];
            waitFor(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
            assertTrue(InstantUpgrader.isUpdateRestart(started[0]));
            assertEquals("游戏重启中，请稍待~", ShadowToast.getTextOfLatestToast());
            // The marker is gone after the restart, and both files now hold the full content.
            assertFalse(marker.exists());
            assertEquals(Arrays.asList("PUB", "PRIV"), Arrays.asList(FileIo.readString(a), FileIo.readString(b)));
            // The full resource is fetched in one ranged request that covers its whole length.
            assertEquals(Collections.singletonList("GET /full.zip bytes=0-" + (full.size() - 1)), server.requests);
        }
    }

    @Test
    public void aFailedFullResourceDownloadCountsTowardTheRetryLimit() throws Exception {
        try (LoopbackServer server = new LoopbackServer(tmp.newFolder("www"))) {
            StreamingResourceCache.extractApk(new File(tmp.getRoot(), "none.apk"), PKG);
            ReflectionHelpers.setStaticField(StreamingResourceCache.class, "expectedLength", 100);
            ReflectionHelpers.setStaticField(StreamingResourceCache.class, "failureCount", 0);
            // Nothing is served, so the download fails and the failure count rises from 0 to 1.
            ReflectionHelpers.callStaticMethod(StreamingResourceCache.class, "downloadFullContent",
                    ClassParameter.from(String.class, server.url("full.zip")), ClassParameter.from(File.class, new File(tmp.getRoot(), "full")));
            assertEquals(1, (int) ReflectionHelpers.getStaticField(StreamingResourceCache.class, "failureCount"));
        } finally {
            ReflectionHelpers.setStaticField(StreamingResourceCache.class, "failureCount", 0);
        }
    }

    @Test
    public void loadedLengthOfALargeFullResourceWithManyEntries() {
        ReflectionHelpers.setStaticField(StreamingResourceCache.class, "expectedLength", 100000000);
        ReflectionHelpers.setStaticField(StreamingResourceCache.class, "currentLength", 100000000);
        ReflectionHelpers.setStaticField(StreamingResourceCache.class, "entryCount", 400);
        ReflectionHelpers.setStaticField(StreamingResourceCache.class, "processedCount", 300);
        // With the whole length loaded but 300 of 400 entries processed, the result is 97,500,000,
        // which is 2.5% under the total.
        assertEquals(97500000, StreamingResourceCache.getLoadedLength());
        // Reset to zero so later tests do not see the entry count.
        ReflectionHelpers.setStaticField(StreamingResourceCache.class, "entryCount", 0);
    }
}
