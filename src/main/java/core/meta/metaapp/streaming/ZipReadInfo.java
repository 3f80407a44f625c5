/*
 * Tracks which zip entries of an APK are read. The ZipInfo constructor lays out one segment per
 * local file with its name and byte range, addInf queues raw reads with a priority and a ui flag,
 * and collectInfo folds the queue into those segments. Folding lowers a segment's priority to the
 * smallest one seen and sets ui when any read set it. The record is saved when folding changed
 * something, or once when it first passes 30 seconds of age, at most once a second. The stored
 * form is the device info, entry and file names, elapsed time, then the segments.
 */
package core.meta.metaapp.streaming;

import android.support.annotation.Keep;
import android.util.Log;

import com.tencent.ados.AppLog;
import com.tencent.ados.FileIo;

import core.meta.metaapp.common.serialize.base.BytesSer;
import core.meta.metaapp.common.serialize.item.ByteArray;
import core.meta.metaapp.common.serialize.item.ZipInfo;
import core.meta.metaapp.common.utils.AndroidUtils;
import core.meta.metaapp.common.zip.ZipLocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ZipReadInfo extends BytesSer {

    /**
     * name is not serialized, so segments loaded from a file keep "-".
     */
    static class ZipSegment {
        public String name = "-";
        public int start = -1;
        public int end = -1;
        public int priority = Integer.MAX_VALUE;
        public boolean ui = false;
        public boolean flagged = false;

        public ZipSegment() {
        }

        public synchronized void deserialize(ByteArray byteArray) {
            this.start = byteArray.readInt();
            this.end = byteArray.readInt();
            this.priority = byteArray.readInt();
            this.ui = byteArray.readBool();
            this.flagged = byteArray.readBool();
        }

        public synchronized void serialize(ByteArray byteArray) {
            byteArray.write(this.start);
            byteArray.write(this.end);
            byteArray.write(this.priority);
            byteArray.write(this.ui);
            byteArray.write(this.flagged);
        }

        @Override
        public String toString() {
            return name + " [" + start + "-" + end + "]" + priority + ':' + (ui ? "ui" : "--");
        }
    }

    public DeviceInfo deviceInfo = new DeviceInfo();
    public String entryName = null;
    public String fileName = null;
    public final List<ZipSegment> segments = new ArrayList<>();
    public final long createTime = AndroidUtils.now();
    public long elapsed = 0;
    /**
     * Set by collectInfo when a fold altered a segment and cleared only by save, so a change
     * skipped by the one-second limit is still saved later.
     */
    private boolean changed = false;
    private List<ZipSegment> pending = new ArrayList<>();

    /**
     * 0 until the first save, so the one-second limit does not block it.
     */
    private long lastSaveTime = 0;
    public final File file;

    public ZipReadInfo(File file) {
        this.file = file;
    }

    public ZipReadInfo(ZipInfo zipInfo, File file) {
        this(file);

        // A null zipInfo leaves the segment list empty, and save then writes nothing.
        if (zipInfo == null) {
            AppLog.warn("ZipReadInfo", "ctor zipInfo is null");
            return;
        }
        for (ZipLocalFile local : zipInfo.segments) {
            ZipSegment segment = new ZipSegment();
            segment.start = (int) local.getStart();
            segment.end = (int) local.getEnd();
            segment.name = local.getName();
            this.segments.add(segment);
        }
    }

    /**
     * Reads are only queued here; segments do not change until collectInfo runs.
     */
    @Keep
    public synchronized void addInf(int start, int end, int priority,
            boolean ui) {
        ZipSegment zipSegment = new ZipSegment();
        zipSegment.start = start;
        zipSegment.end = end;
        zipSegment.priority = priority;
        zipSegment.ui = ui;
        pending.add(zipSegment);
    }

    public synchronized void collectInfo() {
        // Sorting by start lets the inner loop break safely: every read starting inside a segment
        // sorts before the first read at or past its end. Example: for segment [100,200) with
        // reads starting at 50, 120 and 250, the read at 50 is kept for other segments, 120 is
        // folded and removed, and 250 stops the loop.
        Collections.sort(pending, (o1, o2) -> o1.start - o2.start);
        for (ZipSegment segment : segments) {
            Iterator<ZipSegment> iterator = pending.iterator();
            while (iterator.hasNext()) {
                ZipSegment reg = iterator.next();
                if (reg.start >= segment.start && reg.start < segment.end) {
                    if (reg.ui) {
                        segment.ui = true;
                        this.changed = true;
                    }
                    if (reg.priority < segment.priority) {
                        segment.priority = reg.priority;
                        this.changed = true;
                    }
                    iterator.remove();
                } else if (reg.start >= segment.end) {
                    break;
                }
            }
            if (pending.size() == 0) {
                break;
            }
        }
        // Reads that fell in no segment are dropped here and not carried to the next call.
        pending.clear();
        final long now = AndroidUtils.now();
        if (now - lastSaveTime < 1000) {
            return;
        }
        final long elapsedTime = now - createTime;
        // Example: at createTime + 31000 ms with elapsed 0, a save happens even without changes;
        // save sets elapsed to 31000, so the age trigger does not fire again and later saves need
        // changed.
        if ((this.elapsed < 30 * 1000 && elapsedTime > 30 * 1000) || this.changed) {
            this.save();
        }
    }

    @Override
    protected synchronized void deserialize(ByteArray byteArray) {
        deviceInfo.deserialize(byteArray);
        this.entryName = byteArray.readString();
        this.fileName = byteArray.readString();
        this.elapsed = byteArray.readLong();
        // The count is read before the final list is emptied and refilled.
        int size = byteArray.readInt();
        this.segments.clear();
        for (int i = 0; i < size; i++) {
            ZipSegment segment = new ZipSegment();
            segment.deserialize(byteArray);
            this.segments.add(segment);
        }
    }

    public synchronized void save() {
        if (this.file == null) {
            AppLog.error("ZipReadInfo", "save file is null");
            return;
        }
        if (this.segments.size() == 0) {
            return;
        }
        final long now = AndroidUtils.now();
        // Measured from this object's creation, so an elapsed value loaded from a file is
        // overwritten at the next save.
        this.elapsed = now - createTime;
        lastSaveTime = now;
        this.changed = false;
        FileIo.writeSerialized(this.file, this);
    }

    @Override
    protected synchronized void serialize(ByteArray byteArray) {
        deviceInfo.serialize(byteArray);
        byteArray.write(this.entryName);
        byteArray.write(this.fileName);
        byteArray.write(this.elapsed);
        byteArray.write(this.segments.size());
        for (ZipSegment info : this.segments) {
            info.serialize(byteArray);
        }
    }

    @Override
    protected int version() {
        return 5;
    }

    public void show() {
        AppLog.info("ZipReadInfo", "-------------------------------------------------------------------------");
        for (ZipSegment segment : segments) {
            Log.i("ZipReadInfo", segment.toString());
        }
    }


    public synchronized void sortAllWithFileSequence() {
        // Orders segments by start offset, which is the order of entries in the file.
        Collections.sort(this.segments, (o1, o2) -> o1.start - o2.start);
    }
}
