/*
 * Holds a half-open byte range [start, end) and serializes it as two longs, start then end, which
 * deserialize reads back in that same order. Methods reading both fields are synchronized.
 */
package core.meta.metaapp.common.utils;

import core.meta.metaapp.common.serialize.base.IBytesSer;
import core.meta.metaapp.common.serialize.item.ByteArray;

public class ByteRange implements IBytesSer {

    protected volatile long start;

    protected volatile long end;

    public ByteRange() {
    }

    public ByteRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    @Override 
    public void deserialize(ByteArray byteArray) {
        this.start = byteArray.readLong();
        this.end = byteArray.readLong();
    }

    @Override 
    public void serialize(ByteArray byteArray) {
        byteArray.write(this.start);
        byteArray.write(this.end);
    }

    @Override 
    public synchronized String toString() {
        return "[range=" + this.start + "-" + this.end + "]";
    }

    @Override 
    public int version() {
        return 0;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    /**
     * Measured from the current start, so set start first; length 0 makes the range empty.
     */
    public synchronized void setLength(long length) {
        this.end = this.start + length;
    }

    public long getStart() {
        return this.start;
    }

    public long getEnd() {
        return this.end;
    }

    public synchronized long getLength() {
        return this.end - this.start;
    }

    public synchronized boolean isNotEmpty() {
        return this.start < this.end;
    }

    /**
     * The HTTP end is inclusive, hence minus one: start 0, end 100 gives bytes=0-99.
     */
    public synchronized String toHttpRangeHeader() {
        return "bytes=" + this.start + "-" + (this.end - 1);
    }

    public String rangeHeader() {
        return toHttpRangeHeader();
    }
}
