package com.tencent.ados;

import core.meta.metaapp.common.zip.ZipLocalFile;

import java.util.List;

/**
 * Small callback types shared by the progress and download code.
 */
public class Callbacks {
    /**
     * Carries no value: it only signals that something happened.
     */
    public interface Trigger {
        void trigger();
    }

    public interface ResultCallback<T> {
        void onResult(T result);
    }

    public interface IntCallback {
        /**
         * id is the id of the segment that finished.
         */
        void onSegmentDone(int id);
    }

    /**
     * Turns a zip's entries into the segments to download.
     */
    public interface Transformer {
        List<DownloadSegment> transform(List<ZipLocalFile> entries);
    }
}
