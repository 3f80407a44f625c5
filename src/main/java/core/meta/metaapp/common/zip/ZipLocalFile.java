/*
 * Describes one zip entry as a byte range of the archive plus its compressed size, name, flags and
 * compression method. Only the range, the compressed size and the name are serialized; flags and
 * method keep their defaults after deserialize.
 */
package core.meta.metaapp.common.zip;

import core.meta.metaapp.common.serialize.item.ByteArray;
import core.meta.metaapp.common.utils.ByteRange;

public class ZipLocalFile extends ByteRange {
    /**
     * -1 marks a size that has not been set.
     */
    protected volatile long compressedSize = -1;
    protected volatile String name = null;
    protected volatile int flags = 0;
    protected volatile int method = 0;

    public ZipLocalFile() {
        super(0, 0);
    }

    public long getCompressedSize() {
        return compressedSize;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setCompressedSize(long compressedSize) {
        this.compressedSize = compressedSize;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public int getFlags() {
        return flags;
    }

    public int getMethod() {
        return method;
    }

    @Override
    public int version() {
        return 0;
    }

    @Override
    public void deserialize(ByteArray ds) {
        // Reads in the order serialize writes: the range first, then the compressed size, then the
        // name. Changing one side needs the other to match.
        super.deserialize(ds);
        compressedSize = ds.readLong();
        name = ds.readString();
    }

    @Override
    public void serialize(ByteArray os) {
        super.serialize(os);
        os.write(compressedSize);
        os.write(name);
    }

    @Override
    public synchronized String toString() {
        return name + " " + super.toString() + " (compress=" + compressedSize + ")";
    }
}
