/*
 * Downloads a full APK in segments and turns it into the installed base.apk and lib directory.
 * registerCallbacks runs on AsyncTaskRunner and assigns every zip entry to one of three groups:
 * group 0 (flag-32 entries, rebuilt into base.apk and compiled), group 1 (libraries of the chosen
 * ABI, rebuilt into lib.zip and unpacked) or group 2. It then starts the downloader, and each
 * finished group is handled on another async task counted by groupsRunning. doInstall polls the
 * downloader and that counter and gives up after 8 seconds without progress. Once both are done,
 * verify checks the outcome before the downloaded apk replaces baseApk.
 */
package com.tencent.ados;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import bridge.core.KibanaHelper;

import core.meta.metaapp.common.progress.ProgressHolder;
import core.meta.metaapp.common.progress.WeightedProgress;
import core.meta.metaapp.common.serialize.item.Result;
import core.meta.metaapp.common.utils.AndroidUtils;
import core.meta.metaapp.common.zip.ZipLocalFile;
import core.meta.metaapp.common.zip.ZipRebuilder;
import core.meta.metaapp.streaming.StreamingReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class FullApkDownloadTask extends InstallTask {
    private static final String TAG = "FullApkDownloadTask";

    /**
     * Entry list parsed from apkFile and shared by both group handlers; guarded by its own lock.
     */
    private final List<ZipRebuilder.ZipChunkRebuild> cachedEntries = new ArrayList<>();
    /**
     * Names of flag-32 entries, filled by the zip filter and passed to the group 0 rebuild.
     */
    private final Set<String> skippedEntries = new HashSet<>();
    private final String url;
    /**
     * The downloader drives apkProgress (weight 45), while fakeProgress (weight 3) grows with
     * elapsed time before bytes arrive.
     */
    private final WeightedProgress fakeProgress = new WeightedProgress(3f, "fake");
    private final WeightedProgress apkProgress = new WeightedProgress(45f, "apk downloader");
    private final FullApkDownloader downloader;
    private final File apkFile;
    private final File libZip;
    private volatile boolean finished;
    /**
     * Group callbacks handed to the runner and not yet over; verify waits for them, as it reads
     * the dex-only base.apk and lib.zip they write.
     */
    private final AtomicInteger groupsRunning = new AtomicInteger();

    /**
     * Registers both progress parts and places base.apk and lib.zip in cacheDir; the segmented
     * download writes straight to apkFile.
     */
    public FullApkDownloadTask(String packageName, String url, ProgressHolder.NoOpListener noOpListener, Result result, long id) {
        super(packageName, noOpListener, result, id);
        progress.add(apkProgress);
        progress.add(fakeProgress);
        this.apkFile = new File(cacheDir, "base.apk");
        this.libZip = new File(cacheDir, "lib.zip");
        this.url = url;

        DownloadTask.SegmentedDownloadTask downloadTask = new DownloadTask.SegmentedDownloadTask(url, apkFile.getAbsolutePath());
        this.downloader = new FullApkDownloader(id, downloadTask, apkProgress, noOpListener);
    }

    /**
     * Handles one finished group: 0 rebuilds base.apk from skippedEntries and compiles it, 1
     * rebuilds lib.zip from libNames and unpacks it, and any other value does nothing. Failures
     * here are only logged; verify runs dex2oat and unzipLib again and sets the result.
     */
    private void onDownloadComplete(int what) {
        AppLog.info(TAG, "download complete for", what);
        switch (what) {
            case 0:
                if (ZipRebuilder.rebuildZip(this.apkFile, zipEntries(), skippedEntries, baseApk)) {

                    if (!dex2oat()) {
                        AppLog.error(TAG, "dex2oat failed");
                    }
                } else {
                    AppLog.error(TAG, "rebuild failed", this.apkFile, "->", baseApk);
                }
                break;
            case 1:
                if (ZipRebuilder.rebuildZip(this.apkFile, zipEntries(), libNames, libZip)) {

                    if (!unzipLib(this.apkFile, this.libZip)) {
                        AppLog.error(TAG, "unzip lib failed");
                    }
                } else {
                    AppLog.error(TAG, "rebuild failed", this.apkFile, "->", libZip);
                }
                break;
        }
    }

    /**
     * Throws on interruption or when a failed download left an exception. Otherwise it runs
     * dex2oat and unzipLib on the finished files; if either fails, it deletes baseApk and libDir,
     * marks the result and uploads an event with the package, url and both flags.
     */
    private void verify() throws Throwable {
        if (isInterrupt()) {
            result.add(Result.INTERRUPTED);
            throw new InterruptedException("FullApkDownloadTask");
        }
        if (!this.downloader.hasNoFailures()) {
            result.add(Result.SOMETHING_WRONG, "download failed");
        }
        // A failure without a recorded exception returns quietly, leaving the failed result for
        // doInstall.
        if (result.not(Result.SUCCESS) && this.downloader.lastException != null) {
            result.add(Result.CONNECTION_EXCEPTION);
            throw this.downloader.lastException;
        }
        if (result.not(Result.SUCCESS)) {
            return;
        }
        boolean dex2oat = dex2oat();
        boolean unzipLib = unzipLib(this.apkFile, this.libZip);
        if (!dex2oat || !unzipLib) {
            FileUtils2.delete(baseApk);
            FileUtils2.delete(libDir);
            result.add(Result.SOMETHING_WRONG, String.format("dex2oat success %s, unzipLib success %s, %s", dex2oat, unzipLib, this.baseApk));

            Map<String, Object> payload = new HashMap<>();
            payload.put("packageName", packageName);
            payload.put("url", url);
            payload.put("dex2oat_success", dex2oat);
            payload.put("unzip_lib_success", unzipLib);
            payload.put("desc", result.description());
            KibanaHelper.upload("download_apk_dex2oat_failed_or_unzip_lib_failed", payload);
        }
    }

    /**
     * Parses entries on first use; an empty parse is not kept, so the next call parses again.
     */
    private List<ZipRebuilder.ZipChunkRebuild> zipEntries() {
        synchronized (this.cachedEntries) {
            if (this.cachedEntries.size() > 0) {
                return this.cachedEntries;
            }
            this.cachedEntries.addAll(ZipRebuilder.getRebuilds(this.apkFile));
            return this.cachedEntries;
        }
    }

    @Override
    public String describe() {
        // Gives TAG, then id(installId), the package name and the url.
        return String.format("%s id(%s) %s %s", TAG, installId, packageName, url);
    }

    @NonNull
    @Override
    protected Result doInstall() throws Throwable {
        // Setup runs off this thread; the loop below learns of progress only through updateState
        // and groupsRunning.
        AsyncTaskRunner.execute(new Task.TaskBuilder().run(() -> {
            finished = false;
            registerCallbacks();
        }).over(() -> finished = true).build());

        // 8-second stall window; its startMs also anchors the fake progress ramp.
        StallDetector stallDetector = new StallDetector(8L, 8L);
        while (true) {
            // Waits for the downloader to finish and for every group handler to end, since verify
            // reads the files they write.
            if (this.downloader.updateState() && groupsRunning.get() == 0) {
                if (result.not(Result.SUCCESS)) {
                    return result;
                }
                verify();
                // 标识download已经完成
                this.downloader.setInterrupted(true);
                if (result.not(Result.SUCCESS)) {
                    return result;
                }

                // The old baseApk must be gone before apkFile is moved into its place.
                if (!FileUtils2.delete(baseApk)) {
                    return result.add(Result.DELETE_FILE_FAILED, "can not delete fake apk");
                }

                if (!FileUtils2.replaceFile(this.apkFile, baseApk)) {
                    return result.add(Result.FILE_RENAME_FAILED, "can not move apk to target");
                }

                if (url != null && Pattern.matches("http(?:s|)://.*", url)) {
                    StreamingReporter.uploadApkUrl(packageName, url);
                }

                return result;
            }

            if (stallDetector.isStalled(progress.getProgress())) {
                return result.add(Result.TIMEOUT, "no progress changed over 8 second");
            }
            // Past 90% download the fake part is full; otherwise it fills over 5 seconds, e.g. 2.5
            // s after start gives 0.5.
            if (this.apkProgress.progress > 0.9f) {
                this.fakeProgress.progress = 1;
            }
            if (this.fakeProgress.progress < 1f) {
                // cost 5 second
                long now = System.currentTimeMillis();
                this.fakeProgress.progress = Math.min(((now - stallDetector.startMs) / 1000f) / 5f, 1);
            }
            updateProgress();
            // Polls every 10 ms.
            SystemClock.sleep(10);
        }
    }

    @Override
    protected String getTaskName() {
        return TAG;
    }

    /**
     * Installs the group-complete callback and the entry filter before calling start, which comes
     * last.
     */
    public void registerCallbacks() {
        this.downloader.setQueueCompleteCallback(i -> {
            // Incremented before the handler is queued, so doInstall does not see zero while that
            // group is pending.
            groupsRunning.incrementAndGet();
            AsyncTaskRunner.execute(new Task.TaskBuilder().run(() -> onDownloadComplete(i)).over(groupsRunning::decrementAndGet).build());
        });
        // First pass collects the ABI of each flag-1 entry, taken as path element 1, e.g.
        // arm64-v8a in lib/arm64-v8a/libx.so, and collects the entry names. It then picks one ABI
        // and drops the names of other ABIs from libNames.
        this.downloader.setZipFilter(entries -> {
            Set<String> abis = new HashSet<>();
            for (ZipLocalFile entry : entries) {
                String entryName = entry.getName();
                if (ApkEntryFilter.accepts(entryName, 1)) {
                    abis.add(entryName.split("/")[1]);
                    libNames.add(entryName);
                }
            }
            abi = AndroidUtils.pickAbi(abis);
            Iterator<String> iterator = libNames.iterator();
            while (abi != null && iterator.hasNext()) {
                if (!abi.equals(iterator.next().split("/")[1])) {
                    iterator.remove();
                }
            }

            // Second pass maps each entry to a group. When no ABI was picked but a library entry
            // has bytes, it sets SOMETHING_NULL and returns the partial list; empty library
            // entries are skipped.
            List<DownloadSegment> segments = new ArrayList<>();
            for (ZipLocalFile entry : entries) {
                DownloadSegment segment;
                String entryName = entry.getName();
                if (ApkEntryFilter.accepts(entryName, 1)) {
                    if (abi == null) {
                        if (entry.getLength() > 0) {
                            result.add(Result.SOMETHING_NULL, "abi is null, but zip local file has lib", entryName);
                            return segments;
                        }
                        continue;
                    }
                    // Libraries of the picked ABI go to group 1; other ABIs go to group 2, in full
                    // for packages on ALL_ABIS and otherwise only their headers.
                    if (Pattern.matches(String.format("lib/%s/.*[.]so", abi), entryName)) {
                        segment = new DownloadSegment(entry, 1);
                    } else if (PackageWhitelists.ALL_ABIS.contains(packageName)) {
                        segment = new DownloadSegment(entry, 2);
                    } else {
                        segment = new DownloadSegment(entry, 2);
                        // only the 30-byte local header and the entry name
                        segment.setEnd(entry.getStart() + 30 + entry.getName().length());
                    }
                } else if (ApkEntryFilter.accepts(entryName, 32)) {
                    this.skippedEntries.add(entryName);
                    segment = new DownloadSegment(entry, 0);
                } else {
                    segment = new DownloadSegment(entry, 2);
                }
                segments.add(segment);
            }
            return segments;
        });
        this.downloader.consumeCompleted(flags -> {
            // Puts false for groups 2, 0 and 1 in the map it receives.
            flags.put(2, false);
            flags.put(0, false);
            flags.put(1, false);
        });
        this.downloader.start();
    }
}
