/*
 * Records the segments (index, offset, size) that get requested and saves them, with the device's
 * info, to the given file. addInf appends a segment and marks the record dirty; collectInfo saves
 * only when something was added since the last save. save skips a null file or an empty list. The
 * stored form is the device info, a count, then each segment's four fields, and deserialize reads
 * them in that order and replaces the list.
 */
package core.meta.metaapp.streaming;

import android.support.annotation.Keep;

import com.tencent.ados.AppLog;
import com.tencent.ados.FileIo;

import core.meta.metaapp.common.serialize.base.BytesSer;
import core.meta.metaapp.common.serialize.item.ByteArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequiredSegmentsInfo extends BytesSer {
    /**
     * addInf does not set required, so it is saved as false unless a loaded record carried true.
     */
    static class SegmentInfo {
        int index = 0;
        int offset = 0;
        int size = 0;
        boolean required = false;

        public void deserialize(ByteArray byteArray) {
            index = byteArray.readInt();
            offset = byteArray.readInt();
            size = byteArray.readInt();
            required = byteArray.readBool();
        }

        public void serialize(ByteArray byteArray) {
            byteArray.write(index);
            byteArray.write(offset);
            byteArray.write(size);
            byteArray.write(required);
        }
    }

    private DeviceInfo deviceInfo = new DeviceInfo();
    public List<SegmentInfo> segments = new ArrayList<>();
    private boolean dirty = false;
    public final File file;

    public RequiredSegmentsInfo(File file) {
        this.file = file;
    }

    @Keep
    public synchronized void addInf(int index, int offset, int size) {
        SegmentInfo info = new SegmentInfo();
        info.index = index;
        info.offset = offset;
        info.size = size;
        segments.add(info);
        this.dirty = true;
    }

    public synchronized void collectInfo() {
        if (!dirty) {
            return;
        }
        // dirty is cleared even when save returns early for a null file, so those segments are not
        // written until another addInf marks the record dirty again.
        this.save();
        this.dirty = false;
    }

    @Override
    protected synchronized void deserialize(ByteArray byteArray) {
        deviceInfo.deserialize(byteArray);

        // Cleared before rebuilding so a reload replaces, rather than appends to, the segments
        // already held; the count is read from the stream.
        this.segments.clear();
        int size = byteArray.readInt();
        for (int i = 0; i < size; i++) {
            SegmentInfo info = new SegmentInfo();
            info.deserialize(byteArray);
            this.segments.add(info);
        }
    }

    public synchronized void save() {
        if (this.file == null) {
            AppLog.info("RequiredSegmentsInfo", "save file is null");
            return;
        }
        if (this.segments.size() == 0) {
            return;
        }
        FileIo.writeSerialized(this.file, this);
    }

    @Override
    protected synchronized void serialize(ByteArray byteArray) {
        deviceInfo.serialize(byteArray);

        byteArray.write(this.segments.size());
        for (SegmentInfo info : this.segments) {
            info.serialize(byteArray);
        }
    }

    @Override
    protected int version() {
        return 3;
    }
}
