package com.tencent.ados;

import android.support.annotation.NonNull;

import core.meta.metaapp.common.progress.ProgressHolder;
import core.meta.metaapp.common.serialize.item.Result;

/**
 * The task of the queue's marker, which stands for no package: the streaming apps' pre-download
 * runs beside the queue, so nothing is installed here and the chain ends without registering.
 */
public class StreamingPreDownloadTask extends InstallTask {

    public StreamingPreDownloadTask(ProgressHolder.NoOpListener listener, Result result, long id) {
        // The empty package name is the marker's: this task stands for no real package.
        super("", listener, result, id);
    }

    @Override
    protected String getTaskName() {
        return "StreamingPreDownloadTask";
    }

    @Override
    public String describe() {
        return String.format("%s id(%s)", "StreamingPreDownloadTask", installId);
    }

    @NonNull
    @Override
    protected Result doInstall() {
        // GO_NEXT lets the chain move on without counting the empty install as a failure.
        return result.add(Result.GO_NEXT, "nothing to install");
    }
}
