package core.meta.metaapp.clvoc;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.RemoteException;

import com.tencent.ados.AppInstaller;
import com.tencent.ados.AsyncTaskRunner;
import com.tencent.ados.DownloadSegment;
import com.tencent.ados.DownloadTask.CachedDownloadTask;
import com.tencent.ados.DownloadTask.SegmentedDownloadTask;
import com.tencent.ados.FileUtils2;
import com.tencent.ados.FullApkDownloadTask;
import com.tencent.ados.InstallCleaner;
import com.tencent.ados.PluginFiles;
import com.tencent.ados.StreamingDownloader;
import com.tencent.ados.Task;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.clvoc.client.ServiceManager;
import core.meta.metaapp.clvoc.server.extension.AppService;
import core.meta.metaapp.clvoc.server.extension.IAppService;
import core.meta.metaapp.clvoc.server.override.MAppManagerService;
import core.meta.metaapp.common.constant.StoragePaths;
import core.meta.metaapp.common.progress.IProgressHandler;
import core.meta.metaapp.common.progress.ProgressHolder;
import core.meta.metaapp.common.progress.WeightedProgress;
import core.meta.metaapp.common.serialize.item.AppInfo;
import core.meta.metaapp.common.serialize.item.Result;
import core.meta.metaapp.common.zip.ZipCentralDirectory;
import core.meta.metaapp.common.zip.ZipLocalFile;
import core.meta.metaapp.common.zip.ZipRebuilder;
import core.meta.metaapp.streaming.StreamingApkManager.ChunkInfo;

import loopback.LoopbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import meta.core.os.AppDirs;
import meta.core.server.pm.PackageSetting;
import meta.core.server.pm.PackageSettingsRegistry;
import meta.core.server.pm.parser.VPackage;
import testutil.TestApks;

import static com.tencent.ados.InstallStepsTest.record;
import static com.tencent.ados.InstallStepsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The install queue as a client reaches it (IAppService from ServiceManager), its installers and
 * downloaders, with APKs made by aapt and a loopback server for what is downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallQueueTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    private IAppService service;
    private LoopbackServer server;
    private File root;

    @Before
    public void start() throws Exception {
        // The registry is static and outlives each test, so it is emptied here or packages from
        // earlier tests would count as installed, or as kept by the cleaner.
        PackageSettingsRegistry.packages.clear();
        app = RuntimeEnvironment.getApplication();
        MetaCore.get().startup(app);
        service = ServiceManager.APP_SERVICE.get();
        root = tmp.newFolder("www");
        server = new LoopbackServer(root);
        // The code's fixed hosts (the CDN allocation server) are answered here too.
        server.proxy();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * A handler that keeps the events it gets, all but progress, as "name event[values]".
     */
    private IProgressHandler handler(String name) {
        return ProgressHolder.BridgedProgress.wrap((event, args) -> {
            // Progress events are dropped because their number varies from run to run; the tests
            // compare the other events in order.
            if (!event.equals("onProgress")) {
                events.add(name + " " + event + Arrays.toString(args));
            }
        });
    }

    private static AppInfo info(String packageName, String path, String url) {
        AppInfo info = new AppInfo();
        info.packageName = packageName;
        info.path = path;
        info.apkUrl = url;
        return info;
    }

    private File apk(String packageName, Object... entries) throws Exception {
        return TestApks.build(tmp.getRoot(), packageName, packageName + ".apk", entries);
    }

    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /**
     * A plugin process in front, so that a queued app waits while background work is off.
     */
    private void pluginInFront() {
        // The process name is the host's package plus ":x0", and it is marked both foreground and
        // top, so it counts as a plugin in front.
        RunningAppProcessInfo game = new RunningAppProcessInfo(app.getPackageName() + ":x0", 101, new String[]{"com.example.front"});
        game.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        game.processState = ActivityManager.PROCESS_STATE_TOP;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(game));
    }

    @Test
    public void localApkInstalledThroughTheChain() throws Exception {
        File apk = apk("com.example.local", "classes.dex", "dex", "lib/armeabi-v7a/libgame.so", "v7a", "lib/x86/libgame.so", "x86");
        service.prepareApp(info("com.example.local", apk.getPath(), ""), handler("local"), 1, false);
        waitFor(() -> events.contains("local onComplete[true]"));
        File appDir = AppDirs.getAppDir("com.example.local");
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(appDir, "base.apk").toPath()));
        assertEquals("v7a", new String(Files.readAllBytes(new File(appDir, "lib/libgame.so").toPath())));
        assertTrue(AppDirs.getOatDir("com.example.local").isFile());
        assertTrue(MAppManagerService.get().isAppInstalled("com.example.local"));
        assertTrue(new File(appDir, "package.ini").isFile());
    }

    @Test
    public void queueRunsAppsByPriorityWithOneProgressPerPackage() throws Exception {
        String[] names = {"com.example.a", "com.example.b", "com.example.c", "com.example.d"};
        int[] priorities = {3, 0, 4, 1};
        AppInfo[] infos = new AppInfo[names.length];
        // With background work off and a plugin in front, each request stays queued, so all four
        // are queued before any runs.
        service.setPrepareAppBackEnable(false);
        pluginInFront();
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            infos[i] = info(name, apk(name).getPath(), "");
            service.prepareApp(infos[i], handler(name), priorities[i], false);
            // Each name is waited for before the next request, so enqueue order is fixed and does
            // not depend on timing.
            waitFor(() -> AppService.getInstance().getPackageNamesInQueue().contains(name));
        }
        IProgressHandler shared = handler("shared");
        // A second request for com.example.a joins its existing entry instead of queuing it again;
        // both handlers complete, a's first.
        service.prepareApp(infos[0], shared, 3, false);
        waitFor(() -> shared.getId() > 0);
        // Removal takes effect before the call returns, so the queue is checked right away.
        service.removePrepareApp(infos[2]);
        assertFalse(AppService.getInstance().getPackageNamesInQueue().contains("com.example.c"));
        service.setPrepareAppBackEnable(true);
        service.resumeAllPrepare();
        waitFor(() -> events.contains("com.example.a onComplete[true]") && events.contains("shared onComplete[true]"));
        List<String> done = new ArrayList<>();
        for (String event : events) {
            if (event.endsWith("onComplete[true]")) {
                done.add(event.split(" ")[0]);
            }
        }
        // The lowest priority number runs first: b (0), d (1), a (3); c was removed and never
        // runs.
        assertEquals(Arrays.asList("com.example.b", "com.example.d", "com.example.a", "shared"), done);
        assertFalse(MAppManagerService.get().isAppInstalled("com.example.c"));
        // A request with no path and no URL still completes for a package that is already
        // installed.
        service.prepareApp(info("com.example.b", "", ""), handler("again"), 0, false);
        waitFor(() -> events.contains("again onComplete[true]"));
    }

    @Test
    public void appAskedForAsTheRunningInstallEndsIsStarted() throws Exception {
        AppInfo next = info("com.example.next", apk("com.example.next").getPath(), "");
        IProgressHandler nextHandler = handler("next");
        // As a screen that installs a list does: the next app is asked for from the last one's
        // onComplete, which the worker calls on its own thread before it polls its queue.
        IProgressHandler first = ProgressHolder.BridgedProgress.wrap((event, args) -> {
            if (event.equals("onComplete")) {
                try {
                    service.prepareApp(next, nextHandler, 1, false);
                    while (!AppService.getInstance().getPackageNamesInQueue().contains("com.example.next")) {
                        Thread.sleep(10);
                    }
                    // lets the request reach its branch, which it takes after it has queued B
                    Thread.sleep(300);
                } catch (InterruptedException | RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        service.prepareApp(info("com.example.first", apk("com.example.first").getPath(), ""), first, 1, false);
        waitFor(() -> events.contains("next onComplete[true]"));
        assertTrue(MAppManagerService.get().isAppInstalled("com.example.next"));
    }

    @Test
    public void runningAppIsPausedStoppedAndResumed() throws Exception {
        // The socket is never accepted, so the download hangs and the install stays running until
        // it is stopped.
        try (ServerSocket stall = new ServerSocket(0)) {
            AppInfo app = info("com.example.slow", "", "http://127.0.0.1:" + stall.getLocalPort() + "/slow.s2");
            service.prepareApp(app, handler("slow"), 1, false);
            waitFor(service::isInstalling);
            // INSTALL_ID grows with each attempt, so a larger value shows the worker has left the
            // interrupted attempt.
            long attempt = AppInstaller.INSTALL_ID.get();
            service.pretendToStopPrepareApp(app);
            waitFor(() -> AppInstaller.INSTALL_ID.get() > attempt);
            // A pretend stop reports only onInterrupt and no onComplete.
            assertEquals(Collections.singletonList("slow onInterrupt[]"), events);

            // Stopping all work ends the running attempt but leaves the app in the queue.
            service.stopAllPrepare();
            waitFor(() -> !service.isInstalling());
            assertTrue(AppService.getInstance().getPackageNamesInQueue().contains("com.example.slow"));
            // Resume is called on each poll until the worker is running again.
            waitFor(() -> {
                service.resumeAllPrepare();
                return service.isInstalling();
            });
            service.stopPrepareApp(app);
            waitFor(() -> !service.isInstalling() && AppService.getInstance().getPackageNamesInQueue().isEmpty());
            // A real stop removes the app from the queue and reports no further event beyond the
            // one interrupt.
            assertEquals(1, events.size());
        }
    }

    @Test
    public void silentInstallReportsInstallingWhileItRuns() throws Exception {
        try (ServerSocket stall = new ServerSocket(0)) {
            // installSilence blocks its caller, so it runs on its own thread; closing the socket
            // is what ends it.
            Thread stalled = new Thread(() -> {
                try {
                    service.installSilence("com.example.stalled", "http://127.0.0.1:" + stall.getLocalPort() + "/s.s2");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            stalled.start();
            waitFor(service::isInstalling);
            stall.close();
            stalled.join();
        }
        // A silent install that failed leaves isInstalling false and the package not installed.
        assertFalse(service.isInstalling());
        assertFalse(MAppManagerService.get().isAppInstalled("com.example.stalled"));
        // From a local path the silent install has finished when the call returns.
        service.installSilence("com.example.silent", apk("com.example.silent").getPath());
        assertTrue(MAppManagerService.get().isAppInstalled("com.example.silent"));
    }

    @Test
    public void apkShippedInTheHostsAssetsInstalled() throws Exception {
        File apk = apk("com.example.assets");
        File host = new File(tmp.getRoot(), "host.zip");
        try (ZipOutputStream outer = new ZipOutputStream(new FileOutputStream(host))) {
            outer.putNextEntry(new ZipEntry("assets/game.zip"));
            // finish, not close: closing the inner stream would also close the outer one before
            // its entry is done.
            ZipOutputStream inner = new ZipOutputStream(outer);
            inner.putNextEntry(new ZipEntry("base.apk"));
            inner.write(Files.readAllBytes(apk.toPath()));
            inner.finish();
        }
        // The host zip is added as an asset path, so "game.zip" is found under assets.
        app.getAssets().addAssetPath(host.getPath());
        service.prepareAppFromAssets("com.example.assets", "game.zip", false, handler("assets"));
        waitFor(() -> events.contains("assets onComplete[true]"));
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(AppDirs.getAppDir("com.example.assets"), "base.apk").toPath()));
        assertTrue(MAppManagerService.get().isAppInstalled("com.example.assets"));
    }

    @Test
    public void reinstalledFromTheAppDirAnEarlierInstallLeft() throws Exception {
        service.installSilence("com.example.old", apk("com.example.old").getPath());
        // Uninstalling leaves the app dir in place, and the request below, with no path or URL,
        // installs from what is left there.
        MAppManagerService.get().uninstallPackage("com.example.old");
        assertFalse(MAppManagerService.get().isAppInstalled("com.example.old"));
        service.prepareApp(info("com.example.old", "", ""), handler("old"), 1, false);
        waitFor(() -> events.contains("old onComplete[true]"));
        assertTrue(MAppManagerService.get().isAppInstalled("com.example.old"));
    }

    @Test
    public void brokenApkIsTriedFourTimesThenReportedAndLeftUninstalled() throws Exception {
        File junk = tmp.newFile("junk.apk");
        Files.write(junk.toPath(), "not a zip".getBytes());
        long before = AppInstaller.INSTALL_ID.get();
        service.prepareApp(info("com.example.junk", junk.getPath(), ""), handler("junk"), 1, false);
        waitFor(() -> events.contains("junk onComplete[false]"));
        // A broken APK gets four attempts, each with its own INSTALL_ID.
        assertEquals(4, AppInstaller.INSTALL_ID.get() - before);
        // A broken APK is reported with code 3; a refused download is reported with code 1.
        assertTrue(events.toString(), events.contains("junk onFailedInfo[3]"));
        assertFalse(MAppManagerService.get().isAppInstalled("com.example.junk"));
    }


    @Test
    public void localStreamingContainerInstalledThroughTheService() throws Exception {
        File apk = apk("com.example.container");
        ByteArrayOutputStream container = new ByteArrayOutputStream();
        // An 8-byte header of zeros comes before the records; a type 2 record becomes base.apk and
        // a type 6 record becomes sequence.bytes.
        container.write(new byte[8], 0, 8);
        record(container, 2, Files.readAllBytes(apk.toPath()));
        record(container, 6, "SEQ".getBytes());
        File file = tmp.newFile("game.stream");
        Files.write(file.toPath(), container.toByteArray());
        // A local container is installed before the call returns.
        assertTrue(service.installStreamingAppLocal("com.example.container", file.getPath(), "http://cdn.example/game/"));
        File appDir = AppDirs.getAppDir("com.example.container");
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(appDir, "base.apk").toPath()));
        assertEquals("SEQ", new String(Files.readAllBytes(new File(appDir, "sequence.bytes").toPath())));
        assertTrue(MAppManagerService.get().isAppInstalled("com.example.container"));
        assertFalse(service.isInstalling());
    }

    /**
     * The pieces that a saved download state holds complete.
     */
    private static int piecesDone(File state) {
        // An anonymous subclass reaches loadFrom and segments. A missing or empty state file
        // counts as no pieces, and loadFrom is not called on it.
        return new SegmentedDownloadTask() {
            int done() {
                int done = 0;
                for (DownloadSegment segment : state.length() > 0 && loadFrom(state) ? segments : Collections.<DownloadSegment>emptyList()) {
                    done += segment.isComplete() ? 1 : 0;
                }
                return done;
            }
        }.done();
    }

    /**
     * Turns an exclusive end into the inclusive end of an HTTP Range header: start 100 and end 250
     * give "bytes=100-249".
     */
    private static String range(ZipLocalFile entry, long end) {
        return "bytes=" + entry.getStart() + "-" + (end - 1);
    }

    /**
     * Only ranged GETs of /full.apk are counted. The log is cleared, so each call sees only the
     * requests made since the last one.
     */
    private List<String> ranges() {
        List<String> ranges = new ArrayList<>();
        for (String request : server.requests) {
            if (request.startsWith("GET /full.apk bytes=")) {
                ranges.add(request.substring("GET /full.apk ".length()));
            }
        }
        server.requests.clear();
        return ranges;
    }

    @Test
    public void fullApkDownloadedInGroupsAndResumedAfterAnInterruptedRun() throws Throwable {
        String pkg = "com.example.full";
        // The dex is 4 MiB plus 100 bytes, so its pieces start at dexStart plus 0, 1, 2 and 3 MiB.
        // The last piece runs on to the start of assets/a.bin and carries the spare 100 bytes
        // instead of leaving them as a piece of their own.
        byte[] dex = bytes((4 << 20) + 100, 1);
        File apk = apk(pkg, "classes.dex", dex, "assets/a.bin", bytes(1000, 2),
                "lib/armeabi-v7a/libgame.so", "v7a", "lib/x86/libgame.so", "x86", "assets/b.bin", bytes(3000, 3));
        Files.copy(apk.toPath(), new File(root, "full.apk").toPath());
        Map<String, ZipLocalFile> entries = new TreeMap<>();
        for (ZipLocalFile entry : ZipCentralDirectory.readEntries(apk)) {
            entries.put(entry.getName(), entry);
        }

        // The first run stops after each of its three workers has fetched one piece: the dex
        // comes first, in 1 MiB pieces, the biggest first.
        ProgressHolder.NoOpListener stopped = new ProgressHolder.NoOpListener();
        // The listener is interrupted before the install starts; this run ends with
        // InterruptedException.
        stopped.interrupt();
        FullApkDownloadTask first = new FullApkDownloadTask(pkg, server.url("full.apk"), stopped, new Result("test"), AppInstaller.INSTALL_ID.get());
        try {
            first.install();
            fail();
        } catch (InterruptedException expected) {
        }
        // The saved download state sits beside the saved APK, as base.apk.zsg4.
        File state = new File(StoragePaths.SAVED_APPS_PATH, pkg + "/base.apk.zsg4");
        // Its workers outlive the install; the resumed run starts once their last save is written.
        SegmentedDownloadTask firstTask = ReflectionHelpers.getField(ReflectionHelpers.getField(first, "downloader"), "task");
        waitFor(firstTask::isFinished);
        // Three pieces are saved complete, one for each worker.
        assertEquals(3, piecesDone(state));
        long dexStart = entries.get("classes.dex").getStart();
        // The file's last 1 MiB is fetched as a range of its own.
        long tailStart = apk.length() - (1 << 20);
        // Four ranges: that tail and three dex pieces. The piece at dexStart + 2 MiB is left for
        // the resumed run.
        assertEquals(new HashSet<>(Arrays.asList("bytes=" + tailStart + "-" + (apk.length() - 1),
                "bytes=" + dexStart + "-" + (dexStart + (1 << 20) - 1),
                "bytes=" + (dexStart + (1 << 20)) + "-" + (dexStart + (2 << 20) - 1),
                "bytes=" + (dexStart + (3 << 20)) + "-" + (entries.get("assets/a.bin").getStart() - 1))), new HashSet<>(ranges()));

        service.prepareApp(info(pkg, "", server.url("full.apk")), handler("dl"), 1, false);
        waitFor(() -> events.contains("dl onComplete[true]"));
        ZipLocalFile x86 = entries.get("lib/x86/libgame.so");
        List<String> resumed = ranges();
        // The x86 range covers only its local header, 30 fixed bytes plus the name with no extra
        // field. The x86 library's data is never fetched; the v7a library is fetched whole.
        assertTrue(resumed.toString(), resumed.containsAll(Arrays.asList(
                "bytes=" + (dexStart + (2 << 20)) + "-" + (dexStart + (3 << 20) - 1),
                range(entries.get("lib/armeabi-v7a/libgame.so"), x86.getStart()),
                range(x86, x86.getStart() + 30 + x86.getName().length()))));
        // The resumed run makes exactly six ranged requests, the three above among them.
        assertEquals(resumed.toString(), 6, resumed.size());
        File appDir = AppDirs.getAppDir(pkg);
        try (ZipFile installed = new ZipFile(new File(appDir, "base.apk"))) {
            assertEquals(dex.length, installed.getEntry("classes.dex").getSize());
        }
        // Of the two ABIs, the armeabi-v7a library is the one installed.
        assertEquals("v7a", new String(Files.readAllBytes(new File(appDir, "lib/libgame.so").toPath())));
        assertTrue(MAppManagerService.get().isAppInstalled(pkg));
    }

    @Test
    public void refusedDownloadIsTriedAgainThenReportedAsANetworkError() throws Exception {
        int port;
        // The port is taken from a socket that is then closed, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        service.prepareApp(info("com.example.refused", "", "http://127.0.0.1:" + port + "/game.apk"), handler("dl"), 1, false);
        waitFor(() -> events.contains("dl onComplete[false]"));
        assertTrue(events.toString(), events.contains("dl onFailedInfo[1]"));
        assertFalse(MAppManagerService.get().isAppInstalled("com.example.refused"));
    }

    @Test
    public void streamingIIPackageInstalledFromItsUrl() throws Exception {
        File apk = apk("com.example.stream", "classes.dex", "dex");
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        // A four-byte header, then a zip holding base.apk and base.apk.info.
        pack.write(new byte[]{(byte) 0xAD, (byte) 0xDD, (byte) 0xBA, 0});
        TestApks.zip(pack, "base.apk", Files.readAllBytes(apk.toPath()), "base.apk.info", "com.example.stream\n" + server.url("seg/"));
        Files.write(new File(root, "game.s2").toPath(), pack.toByteArray());
        service.prepareApp(info("com.example.stream", "", server.url("game.s2")), handler("dl"), 1, false);
        waitFor(() -> events.contains("dl onComplete[true]"));
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(AppDirs.getAppDir("com.example.stream"), "base.apk").toPath()));
        assertTrue(MAppManagerService.get().isAppInstalled("com.example.stream"));
        // Only the package file is requested; the segment URL named in base.apk.info is never
        // fetched during this install.
        assertEquals(Collections.singletonList("GET /game.s2"), server.requests);
    }

    @Test
    public void streamingChunksDownloadedIntoTheirCacheFilesWithResume() throws Exception {
        byte[] meta = bytes(300_000, 4);
        Files.write(new File(root, "meta").toPath(), meta);
        // The first 64 bytes of each chunk are not copied into its cache file. The fake chunk gets
        // meta[64, 100000), 99,936 bytes, and the sequence chunk gets meta[100064, 300000),
        // 199,936 bytes.
        ChunkInfo fake = new ChunkInfo(0, 100_000, 2, 0, 64, 99_936);
        ChunkInfo sequence = new ChunkInfo(100_000, 200_000, 6, 0, 64, 199_936);
        CachedDownloadTask before = new CachedDownloadTask("com.example.chunks", sequence, server.url("meta"));
        // The sequence chunk is left half fetched: its first segment is advanced by 50,000, the
        // matching data from meta offset 100,064 is on disk, and the state is saved as ".seg". The
        // resumed request therefore starts at 100,064 + 50,000 = 150,064.
        before.claimNextSegment().advance(50_000);
        new File(before.getPath()).getParentFile().mkdirs();
        Files.write(new File(before.getPath()).toPath(), Arrays.copyOfRange(meta, 100_064, 150_064));
        before.saveTo(new File(before.getPath() + ".seg"));

        CachedDownloadTask[] tasks = {new CachedDownloadTask("com.example.chunks", fake, server.url("meta")),
                new CachedDownloadTask("com.example.chunks", sequence, server.url("meta"))};
        StreamingDownloader downloader = new StreamingDownloader(AppInstaller.INSTALL_ID.get(), tasks,
                new WeightedProgress(1, "chunks"), new ProgressHolder.NoOpListener());
        downloader.start();
        // updateState is polled until it reports the downloader done.
        waitFor(downloader::updateState);
        assertTrue(downloader.hasNoFailures());
        assertArrayEquals(Arrays.copyOfRange(meta, 64, 100_000), Files.readAllBytes(new File(tasks[0].getPath()).toPath()));
        assertArrayEquals(Arrays.copyOfRange(meta, 100_064, 300_000), Files.readAllBytes(new File(tasks[1].getPath()).toPath()));
        assertTrue(tasks[1].getPath().endsWith("com.example.chunks/sequence.bytes"));
        assertEquals(Arrays.asList("GET /meta bytes=64-99999", "GET /meta bytes=150064-299999"), server.requests);
    }

    @Test
    public void leftoversOfPackagesNeitherInstalledNorQueuedAreCleaned() throws Exception {
        VPackage kept = new VPackage();
        kept.packageName = "com.example.kept";
        // Only com.example.kept is registered, so it counts as installed. gone is neither
        // installed nor queued, and old has only an app dir with package.ini.
        PackageSettingsRegistry.register(kept, new PackageSetting());
        File apk = apk("com.example.kept");
        List<File> files = new ArrayList<>();
        for (String name : new String[]{"com.example.gone", "com.example.kept", "com.example.old"}) {
            files.add(PluginFiles.baseApk(name));
            files.add(new File(StoragePaths.SAVED_APPS_PATH, name + "/base.apk"));
        }
        files.add(new File(AppDirs.getAppDir("com.example.old"), "package.ini"));
        files.add(new File(StoragePaths.SAVED_APPS_PATH, "com.example.gone/base.apk.zsg4"));
        for (File file : files) {
            assertTrue(FileUtils2.copyFile(apk, file));
            // Each file is dated an hour back, as leftovers from an earlier run would be.
            file.setLastModified(System.currentTimeMillis() - Duration.ofHours(1).toMillis());
        }
        // lastRunTime is set to 0 so this clean is not held back by a run earlier in the process.
        ReflectionHelpers.setField(InstallCleaner.INSTANCE.get(), "lastRunTime", 0L);
        InstallCleaner.INSTANCE.get().clean();
        // Delayed work posted to the main looper is run here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        File check = new File(AppDirs.getAppDir("com.example.old"), "base.apk.check");
        waitFor(() -> !AppDirs.getAppDir("com.example.gone").exists() && check.exists()
                && !files.get(1).exists() && !files.get(5).exists());
        // gone loses all its files, kept keeps all of its own, and old keeps its app dir files but
        // loses its saved copy.
        assertEquals(Arrays.asList(false, false, true, true, true, false, true, false), Arrays.asList(
                files.stream().map(File::exists).toArray()));
    }

    @Test
    public void zipRebuildsFromOneEntryListAndRunnerKeepsTheTaskContract() throws Exception {
        File zip = tmp.newFile("f.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"f0", "f1", "f2", "f3"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        // One entry list serves both rebuilds, each with its own set of names.
        List<ZipRebuilder.ZipChunkRebuild> entries = ZipRebuilder.getRebuilds(zip);
        File first = tmp.newFile("first.zip");
        File second = tmp.newFile("second.zip");
        assertTrue(ZipRebuilder.rebuildZip(zip, entries, new HashSet<>(Arrays.asList("f3", "f1")), first));
        assertTrue(ZipRebuilder.rebuildZip(zip, entries, new HashSet<>(Arrays.asList("f1", "f2")), second));
        try (ZipFile rebuilt = new ZipFile(second)) {
            assertEquals("f1", new String(LoopbackServer.readAll(rebuilt.getInputStream(rebuilt.getEntry("f1")))));
            assertEquals("f2", new String(LoopbackServer.readAll(rebuilt.getInputStream(rebuilt.getEntry("f2")))));
        }

        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        AsyncTaskRunner.execute(new Task.FullTask() {
            public void run() throws IOException {
                throw new IOException("broken");
            }

            public void onError(Throwable error) {
                calls.add(error.getMessage());
            }

            public void over() {
                calls.add("over");
            }
        });
        waitFor(() -> calls.size() == 2);
        // After run throws, onError gets the exception and then over is called, in that order.
        assertEquals(Arrays.asList("broken", "over"), calls);
    }
}
