/*
 * A byte range from start up to end, exclusive, with a count of bytes done from start, a
 * downloading flag and a priority that doubles as an id. A segment is finished when idle and
 * complete, and hasRemaining when idle with bytes left. BaseDownloader builds its Range header and
 * file mapping from start plus done, and moves done forward as bytes arrive.
 */
package com.tencent.ados;

import core.meta.metaapp.common.serialize.item.ByteArray;
import core.meta.metaapp.common.utils.ByteRange;

public class DownloadSegment extends ByteRange {
    /**
     * Bytes received so far, counted from start; start + done is the next byte to request.
     */
    private long done;
    /**
     * Neither serialized nor set by copy, so a copied segment starts idle.
     */
    private boolean downloading;
    private volatile int priority;

    public DownloadSegment() {
    }

    public DownloadSegment(long start, long end) {
        this(start, end, 0);
    }

    public DownloadSegment(long start, long end, long done) {
        this(start, end, done, 0);
    }

    public DownloadSegment(long start, long end, long done, int priority) {
        super(start, end);
        this.done = done;
        this.priority = priority;
        this.downloading = false;
    }

    public DownloadSegment(ByteRange range) {
        this(range, 0);
    }

    public DownloadSegment(ByteRange range, int priority) {
        this(range.getStart(), range.getEnd(), 0, priority);
    }

    /**
     * Returns copy() rather than a field-by-field clone, so the clone loses the downloading flag.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Reads the base range first, then done as a long, then priority as an int; this order must
     * match serialize.
     */
    @Override
    public void deserialize(ByteArray in) {
        super.deserialize(in);
        done = in.readLong();
        priority = in.readInt();
    }

    @Override
    public void serialize(ByteArray out) {
        super.serialize(out);
        out.write(done);
        out.write(priority);
    }

    @Override
    public synchronized String toString() {
        return super.toString() +
                " (progress=" + done +
                "/" + (end - start) +
                ") <priority=" + priority +
                "> <" + (downloading ? "downloading" : "idle") + ">";
    }

    @Override
    public int version() {
        return 0;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * The priority doubles as the id of the group the segment belongs to.
     */
    public int getId() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Adds without any check; BaseDownloader uses it on its private snapshot and moves the shared
     * segment with advanceTo.
     */
    public synchronized void advance(long offset) {
        this.done += offset;
    }

    public synchronized void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public long getDone() {
        return done;
    }

    /**
     * Moves forward only: with done at 500, advanceTo(300) leaves 500, so a stale attempt cannot
     * rewind the progress.
     */
    public synchronized void advanceTo(long destDone) {
        if (destDone > this.done) {
            this.done = destDone;
        }
    }

    /**
     * Uses exact equality: start 1000, end 5000 is complete only when done is exactly 4000.
     */
    public synchronized boolean isComplete() {
        return (this.start + this.done) == this.end;
    }

    public synchronized boolean isFinished() {
        return !this.downloading && isComplete();
    }

    public synchronized boolean hasRemaining() {
        return !this.downloading && (this.start + this.done) < this.end;
    }

    /**
     * The HTTP range end is inclusive, hence end minus one: start 1000, done 200, end 5000 gives
     * bytes=1200-4999.
     */
    public synchronized String rangeHeader() {
        return "bytes=" + (this.start + this.done) + "-" + (this.end - 1);
    }

    public synchronized DownloadSegment copy() {
        DownloadSegment ret = new DownloadSegment();
        ret.start = start;
        ret.end = end;
        ret.done = done;
        ret.priority = priority;
        return ret;
    }
}
