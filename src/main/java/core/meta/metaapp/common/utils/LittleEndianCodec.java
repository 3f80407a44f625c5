/*
 * Reads and writes unsigned 16- and 32-bit little-endian values, lowest byte first. Reads give 0
 * and writes give false when too few bytes remain or the value does not fit.
 */
package core.meta.metaapp.common.utils;

public class LittleEndianCodec {
    /**
     * The top byte is masked as a long so bit 31 does not sign-extend: FF FF FF FF reads as
     * 4294967295.
     */
    public static long readUInt32(byte[] buffer, int offset) {
        if (buffer.length - offset < 4) {
            return 0L;
        }
        return (buffer[offset + 3] & 255L) << 24
                | (buffer[offset + 2] & 255) << 16
                | (buffer[offset + 1] & 255) << 8
                | buffer[offset] & 255;
    }

    /**
     * Example: 0x1234 is stored as 34 then 12.
     */
    public static boolean writeUInt16(int n, byte[] buffer, int offset) {
        if ((65535 & n) != n) {
            return false;
        }
        if (buffer.length - offset < 2) {
            return false;
        }
        buffer[offset] = (byte) (n & 255);
        buffer[offset + 1] = (byte) ((n >> 8) & 255);
        return true;
    }

    public static boolean writeUInt32(long n, byte[] buffer, int offset) {
        // Counts hex digits: values up to 0xFFFFFFFF have at most eight, negatives have sixteen
        // and are rejected.
        if (("0x" + Long.toHexString(n)).length() - 2 > 8) {
            return false;
        }
        if (buffer.length - offset < 4) {
            return false;
        }
        buffer[offset] = (byte) (n & 255);
        buffer[offset + 1] = (byte) ((n >> 8) & 255);
        buffer[offset + 2] = (byte) ((n >> 16) & 255);
        buffer[offset + 3] = (byte) ((n >> 24) & 255);
        return true;
    }

    public static int readUInt16(byte[] buffer, int offset) {
        if (buffer.length - offset < 2) {
            return 0;
        }
        return (buffer[offset + 1] & 255) << 8
                | buffer[offset] & 255;
    }
}
