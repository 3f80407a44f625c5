package com.tencent.ados;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.tencent.ados.DownloadTask.CachedDownloadTask;

import core.meta.metaapp.common.progress.ProgressHolder;
import core.meta.metaapp.common.progress.WeightedProgress;
import core.meta.metaapp.common.serialize.item.Result;
import core.meta.metaapp.streaming.StreamingApkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Installs a streaming app of the catalogue. The chunks it needs are fetched from its metaUrl
 * into their cache files, most urgent first, and laid out in the app's temp dir as
 * StreamingInstaller keeps a local container's chunks. Then base.apk is rebuilt from fake.apk
 * and hole.zip, the libraries come from lib.7z when it is listed, the dex is optimised, and the
 * ApkInfo is kept in streaming_base.ini for the download of the rest from its baseUrl.
 */
public class StreamingInstallTask extends InstallTask {
    private final StreamingApkManager.ApkInfo info;
    private final ProgressHolder.NoOpListener listener;
    private final WeightedProgress chunksProgress = new WeightedProgress(45f, "chunks");

    public StreamingInstallTask(StreamingApkManager.ApkInfo info, ProgressHolder.NoOpListener listener, Result result, long id) {
        super(info.packageName, listener, result, id);
        // Registered with the task's progress, so the chunk download counts toward the total with
        // weight 45.
        progress.add(chunksProgress);
        this.info = info;
        this.listener = listener;
    }

    @Override
    protected String getTaskName() {
        return "StreamingInstallTask";
    }

    @Override
    public String describe() {
        return String.format("%s id(%s) %s %s", "StreamingInstallTask", installId, packageName, info.metaUrl);
    }

    @NonNull
    @Override
    protected Result doInstall() throws Throwable {
        List<CachedDownloadTask> tasks = new ArrayList<>();
        for (StreamingApkManager.ChunkInfo chunk : info.chunks) {
            // Chunks that need no download are left out of both the download and the copy into
            // temp.
            if (chunk.needDownload) {
                tasks.add(new CachedDownloadTask(packageName, chunk, info.metaUrl));
            }
        }
        // Lower priority value first; the subtraction compares correctly only while the difference
        // fits in an int.
        Collections.sort(tasks, (a, b) -> a.chunkInfo.priority - b.chunkInfo.priority);
        StreamingDownloader downloader = new StreamingDownloader(installId, tasks.toArray(new CachedDownloadTask[0]), chunksProgress, listener);
        // The download runs on the AsyncTaskRunner; the loop below polls it every 10 ms to push
        // progress until updateState reports it done.
        AsyncTaskRunner.execute(downloader::start);
        do {
            updateProgress();
            SystemClock.sleep(10);
        } while (!downloader.updateState());

        File tempDir = new File(appDir, "temp");
        boolean libs = false;
        for (CachedDownloadTask task : tasks) {
            // A chunk whose sizes do not match is never copied; the first bad chunk ends the
            // install.
            if (!task.sizesMatch() || !FileUtils2.copyFile(new File(task.getPath()), new File(tempDir, task.chunkInfo.fileName))) {
                return result.add(Result.SOMETHING_WRONG, "chunk not downloaded", task.getPath());
            }
            libs |= task.chunkInfo.fileName.equals("lib.7z");
        }
        // Runs in this order: reset, unpack, dex2oat, then save. && binds tighter than ||, so
        // unzip7z runs only when libs is true.
        if (!StreamingInstaller.reset(packageName) || libs && !unzip7z(new File(tempDir, "lib.7z").getPath())
                || !dex2oat() || !info.save(new File(appDir, "streaming_base.ini"))) {
            result.add(Result.SOMETHING_WRONG, "install failed at applying the chunks");
        }
        return result;
    }
}
