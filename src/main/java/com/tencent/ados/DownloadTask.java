/*
 * Describes one download as a URL, a destination path and byte ranges, with enough state to resume
 * it. The base class holds the URL, path, start offset and a finished flag, and judges completion
 * by comparing bytes done with bytes expected, both supplied by subclasses. SegmentedDownloadTask
 * keeps its ranges in a locked list, hands the first range with bytes left to whichever worker
 * asks, and saves or restores the whole list through a versioned binary file. CachedDownloadTask
 * places one streamed chunk under the streaming cache directory and resumes from a matching saved
 * segment file.
 */
package com.tencent.ados;

import core.meta.metaapp.common.constant.StoragePaths;
import core.meta.metaapp.common.serialize.item.ByteArray;
import core.meta.metaapp.streaming.StreamingApkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class DownloadTask {
    protected String url;
    protected String path;
    /**
     * Offset in the remote file where this task's byte range begins; set by the ranged
     * constructor, then saved and restored along with the segments.
     */
    protected long startOffset = 0;

    /**
     * Volatile because it is written from worker completion callbacks and read by threads polling
     * isVerified().
     */
    protected volatile boolean finished;

    DownloadTask(String url, String path) {
        this.url = url;
        this.path = path;
        finished = false;
    }

    public String getPath() {
        return path;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Holds the byte ranges of one download as DownloadSegment objects and the logic to hand them
     * out, total them and persist them.
     */
    public static class SegmentedDownloadTask extends DownloadTask {

        /**
         * Methods lock the list itself while iterating or changing it, so claims, loads and saves
         * from several workers do not interleave.
         */
        protected final List<DownloadSegment> segments = new ArrayList<>();

        public SegmentedDownloadTask() {
            super(null, null);
        }

        public SegmentedDownloadTask(String url, String path) {
            super(url, path);
        }

        /**
         * Splits [offset, offset + size) into 1 MiB ranges with a shorter last one: offset 100 and
         * size 2,621,440 give [100, 1,048,676), [1,048,676, 2,097,252) and [2,097,252, 2,621,540).
         * A size of zero adds no segments.
         */
        public SegmentedDownloadTask(String url, String path, long offset, long size) {
            super(url, path);
            startOffset = offset;

            final long finalPos = offset + size;
            final long segmentSize = 1024 * 1024;
            for (long pos = offset; pos < finalPos; ) {
                final long end = Math.min(finalPos, pos + segmentSize);
                segments.add(new DownloadSegment(pos, end));
                pos = end;
            }
        }

        public void addSegment(DownloadSegment segment) {
            synchronized (segments) {
                segments.add(segment);
            }
        }

        /**
         * Narrows the caller's set in place: an id is removed when some segment carrying it is not
         * finished, so only ids with no unfinished segment remain. The scan stops once the set is
         * empty, since nothing is left to remove.
         */
        public void pruneCompleted(final Set<Integer> completedIds) {
            synchronized (segments) {
                for (DownloadSegment segment : segments) {
                    final int id = segment.getId();
                    if (completedIds.contains(id) && !segment.isFinished()) completedIds.remove(id);
                    if (completedIds.size() == 0) return;
                }
            }
        }

        /**
         * Replaces url, path, startOffset and the segment list from a file written by saveTo().
         * Returns false without changing anything when the file is missing or its leading version
         * is not 3; the finished flag is not stored and keeps its value.
         */
        public synchronized boolean loadFrom(File file) {
            if (!file.exists()) return false;
            final ByteArray buf = new ByteArray(FileIo.readBytes(file));
            buf.setPosition(0);
            final int version = buf.readInt();
            switch (version) {
                case 3:
                    url = buf.readString();
                    path = buf.readString();
                    startOffset = buf.readLong();

                    synchronized (segments) {
                        segments.clear();
                        final int size = buf.readInt();
                        for (int i = 0; i < size; ++i) {
                            final DownloadSegment segment = new DownloadSegment();
                            segment.deserialize(buf);
                            segments.add(segment);
                        }
                    }
                    return true;
            }

            return false;
        }

        public synchronized void saveTo(File file) {
            // The initial capacity is an estimate: a fixed header allowance, two bytes per
            // character of each string and 24 bytes per segment.
            final ByteArray buf = new ByteArray(32 + url.length() * 2 + path.length() * 2 + segments.size() * 8 * 3);
            buf.setPosition(0);

            // Layout, read back in the same order by loadFrom(): version 3, url, path,
            // startOffset, segment count, then each segment's own serialized form.
            buf.write(3);
            buf.write(url);
            buf.write(path);
            buf.write(startOffset);

            synchronized (segments) {
                buf.write(segments.size());

                for (DownloadSegment segment : segments) {
                    segment.serialize(buf);
                }
            }

            buf.setLengthToHead();
            FileIo.writeBytes(file, buf.getData());
        }

        @Override
        public long downloadedBytes() {
            long n = 0;
            synchronized (segments) {
                for (DownloadSegment segment : segments) {
                    n += segment.getDone();
                }
            }
            return n;
        }

        @Override
        public long expectedBytes() {
            long n = 0;
            synchronized (segments) {
                for (DownloadSegment segment : segments) {
                    n += segment.getLength();
                }
            }
            return n;
        }

        /**
         * Orders by ascending id and, within one id, longest range first, then logs the result.
         * Because claimNextSegment() takes the first range with bytes left, lower ids are handed
         * out before higher ones.
         */
        public void sortSegments() {
            synchronized (segments) {
                Collections.sort(segments, (a, b) -> {
                    if (a.getId() == b.getId()) {
                        return (int) (b.getLength() - a.getLength());
                    } else {
                        return a.getId() - b.getId();
                    }
                });

                AppLog.i("HttpDownloadTask", "----------- sort -----------");
                for (DownloadSegment segment : segments) {
                    AppLog.i("HttpDownloadTask", segment);
                }
                AppLog.i("HttpDownloadTask", "----------- sort over -----------");
            }
        }

        /**
         * Returns the first segment in list order that still has bytes to fetch and marks it as
         * downloading, under the list lock so two workers asking together are served one after the
         * other; null when no segment has bytes left.
         */
        public DownloadSegment claimNextSegment() {
            synchronized (segments) {
                for (DownloadSegment segment : segments) {
                    if (segment.hasRemaining()) {
                        segment.setDownloading(true);
                        return segment;
                    }
                }
            }
            return null;
        }

    }

    /**
     * A task with nothing done or nothing expected never matches, so an empty segment list is not
     * taken as complete.
     */
    public final boolean sizesMatch() {
        final long downloaded = downloadedBytes();
        final long expected = expectedBytes();
        return downloaded > 0 && expected > 0 && downloaded == expected;
    }

    public boolean isFilePresent() {
        return FileUtils2.fileExists(path);
    }

    /**
     * The finished flag and the byte totals are set independently, and both must agree before a
     * task counts as verified.
     */
    public final boolean isVerified() {
        return finished && sizesMatch();
    }

    abstract long downloadedBytes();

    abstract long expectedBytes();

    public long remainingBytes() {
        return expectedBytes() - downloadedBytes();
    }

    /**
     * A segmented task for one chunk of a streamed APK, stored under the streaming cache directory
     * as pkgName/fileName and resumable from a sibling file with the suffix .seg.
     */
    public static class CachedDownloadTask extends SegmentedDownloadTask {

        public final StreamingApkManager.ChunkInfo chunkInfo;

        public CachedDownloadTask(String pkgName, StreamingApkManager.ChunkInfo chunkInfo, String url) {
            // The range starts after the chunk header and covers chunkInfo.contentSize bytes.
            super(url, resolvePath(pkgName, chunkInfo), chunkInfo.pos + chunkInfo.contentOffset, chunkInfo.contentSize);
            this.chunkInfo = chunkInfo;

            final File serFile = new File(path + ".seg");
            if (serFile.exists()) {
                final SegmentedDownloadTask serTask = new SegmentedDownloadTask();
                // A saved ".seg" file is kept only if it loads and describes the same URL, path,
                // total size and start offset, and then this task resumes from it. Otherwise it is
                // deleted.
                if (serTask.loadFrom(serFile) && matchesSaved(serTask)) {
                    segments.clear();
                    segments.addAll(serTask.segments);
                    return;
                }
                FileUtils2.delete(serFile);
            }
        }

        /**
         * Absolute path of STREAMING_CACHE_PATH/pkgName/chunkInfo.fileName.
         */
        private static String resolvePath(String pkgName, StreamingApkManager.ChunkInfo chunkInfo) {
            return new File(StoragePaths.STREAMING_CACHE_PATH, pkgName + "/" + chunkInfo.fileName).getAbsolutePath();
        }

        private boolean matchesSaved(SegmentedDownloadTask serTask) {
            return url.equals(serTask.url)
                    && path.equals(serTask.path)
                    && expectedBytes() == serTask.expectedBytes()
                    && startOffset == serTask.startOffset;
        }

        /**
         * Present only when both the data file and its .seg state file exist.
         */
        @Override
        public boolean isFilePresent() {
            return FileUtils2.fileExists(path + ".seg") && super.isFilePresent();
        }
    }
}
