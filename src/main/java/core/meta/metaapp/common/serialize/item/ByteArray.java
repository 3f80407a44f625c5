/*
 * Growable little-endian byte buffer with a 4-byte length head. pos is an absolute index that
 * starts past the head; getPosition and setPosition hide that offset, so position 0 means the
 * first byte after the head. Every write grows the array as needed, stores the value at pos,
 * advances pos and sets len to pos, so len marks the end of the last write. Strings and byte
 * arrays are written as an int length followed by the bytes. Fixed-size reads check for room
 * against the backing array; when too few bytes remain they return 0 or false without moving pos.
 */
package core.meta.metaapp.common.serialize.item;

/**
 * 二进制数据结构，变长的
 */
public class ByteArray extends BytesConvert {

    private byte[] data = null;
    /**
     * Absolute index into data; it starts at 4 to leave room for the length head.
     */
    private int pos = 4;
    /**
     * Count of meaningful bytes from index 0, head included; getData copies exactly this many.
     */
    private int len = 0;

    public ByteArray() {
        data = new byte[32];
    }

    public ByteArray(int length) {
        data = new byte[length];
    }

    /**
     * Wraps the given array without copying and treats all of it as content. pos is still 4, so
     * reads start after the head.
     */
    public ByteArray(byte[] data) {
        this.data = data;
        len = data.length;
    }

    /**
     * Grows to the smallest power of two, starting from 32, that holds len plus 32 spare bytes,
     * and copies the first this.len bytes. Example: on a fresh 32-byte array with pos 4, an int
     * write asks for 8, which needs 40, so the size doubles from 32 to 64.
     */
    private void resize(int len) {
        len += 32; // alloc 32 bytes more
        if (data.length < len) {
            int size = 32;
            while (size < len) {
                size *= 2;
            }
            byte[] newData = new byte[size];
            System.arraycopy(data, 0, newData, 0, this.len);
            data = newData;
        }
    }

    public byte[] getData() {
        byte[] newData = new byte[len];
        System.arraycopy(data, 0, newData, 0, len);
        return newData;
    }

    public int getPosition() {
        return pos - 4;
    }

    /**
     * Jumps to just after the head and reads the leading string, which BytesSer writes as the
     * class name. pos is left after that string.
     */
    public String getSerClassName() {
    	setPosition(0);
    	return readString();
    }

    public boolean readBool() {
        if (data.length - pos <  1) {
            return false;
        }

        boolean value = toBool(data, pos);
        pos += 1;
        return value;
    }

    public byte readByte() {
        if (data.length - pos < 1) {
            return 0;
        }

        byte value = toByte(data, pos);
        pos += 1;
        return value;
    }

    public byte[] readBytes() {
        int len = readInt();
        // A length of zero or less yields null. write(String) and write(byte[]) store length 0 for
        // null, so null reads back as null.
        if (len <= 0) {
            return null;
        }

        byte[] bytes = new byte[len];
        System.arraycopy(data, pos, bytes, 0, len);
        pos += len;
        return bytes;
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

	public float readFloat() {
	    return Float.intBitsToFloat(readInt());
	}

    public int readInt() {
        if (data.length - pos < 4) {
            return 0;
        }
        int value = toInt(data, pos);
        pos += 4;
        return value;
    }

    public long readLong() {
        if (data.length - pos < 8) {
            return 0;
        }

        long value = toLong(data, pos);
        pos += 8;
        return value;
    }

    public short readShort() {
        if (data.length - pos < 2) {
            return 0;
        }
        short value = toShort(data, pos);
        pos += 2;
        return value;
    }

    public String readString() {
    	byte[] bytes = readBytes();
        if (bytes == null) {
            return null;
        }
        // Decodes with the platform default charset, matching the getBytes call in write(String).
        String value = new String(bytes);
        return value;
    }

    /**
     * Replaces the array without copying and sets len to its full length. pos is left as it was,
     * so callers reset it, as BytesSer does with setPosition(0).
     */
    public void setData(byte[] data) {
        this.data = data;
        len = this.data.length;
    }

    public void setLengthToHead() {
        // resize(4) just keeps the array at least 36 bytes long; len is then written at index 0
        // and pos does not move.
        resize(4);
        toBytes(len, data, 0);
    }

    public void setPosition(int position) {
        pos = position + 4;
    }

    /**
     * Prints every byte of the backing array, including spare capacity beyond len.
     */
    public void show() {
    	String s = "";
    	for (byte b : data) {
    		s += Byte.valueOf(b).toString() + ",";
    	}
        System.out.println("[" + s + "]");
    }

    public void write(byte value) {
        resize(pos + 1);
        pos += toBytes(value, data, pos);
        len = pos;
    }

    public void write(double value) {
        write(Double.doubleToLongBits(value));
    }

	public void write(float value) {
	    write(Float.floatToIntBits(value));
	}

    public void write(int value) {
        resize(pos + 4);
        pos += toBytes(value, data, pos);
        len = pos;
    }

    public void write(long value) {
        resize(pos + 8);
        pos += toBytes(value, data, pos);
        len = pos;
    }

    public void write(String value) {
        if (value == null) {
        	write(0);
        	return;
        }
        write(value.getBytes());
    }

    public void write(short value) {
        resize(pos + 2);
        pos += toBytes(value, data, pos);
        len = pos;
    }

    public void write(boolean value) {
        resize(pos + 1);
        pos += toBytes(value, data, pos);
        len = pos;
    }

    public void write(byte[] bytes) {
        if (bytes == null) {
        	write(0);
        	return;
        }
        // The local len shadows the field, which is why the field is updated through this.len.
        int len = bytes.length;
        write(len);
        resize(pos + len);
        System.arraycopy(bytes, 0, data, pos, len);
        pos += len;
        this.len = pos;
    }
}
