/*
 * Static conversions between Java primitives and bytes in little-endian order, least significant
 * byte first. Each toBytes overload writes its value at begin, or at 0 in the two-argument form,
 * and returns the count written; ByteArray adds that count to its position. The readers rebuild
 * values from the same layout. They mask each shifted byte so the sign bits Java adds when
 * widening a byte do not spill into other byte positions.
 */
package core.meta.metaapp.common.serialize.item;

public class BytesConvert {

    /**
     * MASK_BYTE_n keeps bits 8n to 8n+7 of a long; for example, MASK_BYTE_1 is 0xFF00.
     */
    private static long MASK_BYTE_0 = 0xFF;
    private static long MASK_BYTE_1 = MASK_BYTE_0 << 8;
    private static long MASK_BYTE_2 = MASK_BYTE_0 << 16;
    private static long MASK_BYTE_3 = MASK_BYTE_0 << 24;
    private static long MASK_BYTE_4 = MASK_BYTE_0 << 32;
    private static long MASK_BYTE_5 = MASK_BYTE_0 << 40;
    private static long MASK_BYTE_6 = MASK_BYTE_0 << 48;
    private static long MASK_BYTE_7 = MASK_BYTE_0 << 56;

    public static boolean toBool(byte[] bytes) {
        return toBool(bytes, 0);
    }

    public static boolean toBool(byte[] bytes, int begin) {
        return (bytes[begin] != 0x00);
    }

    public static byte toByte(byte[] bytes) {
        return toByte(bytes, 0);
    }

    public static byte toByte(byte[] bytes, int begin) {
        return bytes[begin];
    }

    public static int toBytes(byte value, byte[] bytes) {
        return toBytes(value, bytes, 0);
    }

    public static int toBytes(byte value, byte[] bytes, int begin) {
        int pos = begin;
        // A single byte needs no shift; the shift by 0 only mirrors the wider overloads.
        bytes[pos++] = ((byte)(value >> 0));
        return 1;
    }

    public static int toBytes(int value, byte[] bytes) {
        return toBytes(value, bytes, 0);
    }

    public static int toBytes(int value, byte[] bytes, int begin) {
        int pos = begin;
        // Example: 0x01020304 is stored as 04 03 02 01 from begin onward.
        bytes[pos++] = ((byte)(value >> 0));
        bytes[pos++] = ((byte)(value >> 8));
        bytes[pos++] = ((byte)(value >> 16));
        bytes[pos++] = ((byte)(value >> 24));
        return 4;
    }

    public static int toBytes(long value, byte[] bytes) {
        return toBytes(value, bytes, 0);
    }

    public static int toBytes(long value, byte[] bytes, int begin) {
        int pos = begin;
        bytes[pos++] = ((byte)(value >> 0));
        bytes[pos++] = ((byte)(value >> 8));
        bytes[pos++] = ((byte)(value >> 16));
        bytes[pos++] = ((byte)(value >> 24));
        bytes[pos++] = ((byte)(value >> 32));
        bytes[pos++] = ((byte)(value >> 40));
        bytes[pos++] = ((byte)(value >> 48));
        bytes[pos++] = ((byte)(value >> 56));
        return 8;
    }

    public static int toBytes(short value, byte[] bytes) {
        return toBytes(value, bytes, 0);
    }

    public static int toBytes(short value, byte[] bytes, int begin) {
        int pos = begin;
        bytes[pos++] = ((byte)(value >> 0));
        bytes[pos++] = ((byte)(value >> 8));
        return 2;
    }

    public static int toBytes(boolean value, byte[] bytes) {
        return toBytes(value, bytes, 0);
    }

    public static int toBytes(boolean value, byte[] bytes, int begin) {
        int pos = begin;
        // true is stored as 1 and false as 0, while toBool reads any nonzero byte as true.
        bytes[pos++] = (byte)((value) ? 0x01 : 0x00);
        return 1;
    }

    public static int toInt(byte[] bytes) {
        return toInt(bytes, 0);
    }

    public static int toInt(byte[] bytes, int begin) {
        int pos = begin;
        long value = 0; // 1 * 4 = 4 bytes
        // Each byte is shifted as an int, then ANDed with a long mask, which widens it and keeps
        // only its own byte. Example: FF 00 00 00 gives -1, masked to 255; FF FF FF FF gives
        // 0xFFFFFFFF, which casts to the int -1.
        value |= (bytes[pos++] << 0) & MASK_BYTE_0;
        value |= (bytes[pos++] << 8) & MASK_BYTE_1;
        value |= (bytes[pos++] << 16) & MASK_BYTE_2;
        value |= (bytes[pos++] << 24) & MASK_BYTE_3;
        return (int)value;
    }

    public static long toLong(byte[] bytes) {
        return toLong(bytes, 0);
    }

    public static long toLong(byte[] bytes, int begin) {
        int pos = begin;
        long value = 0; // 1 * 8 = 8 bytes
        // The cast to long comes before the shift so that shifts of 32 and above reach the upper
        // bytes; an int shift would take its count modulo 32.
        value |= ((long)bytes[pos++] << 0) 		& MASK_BYTE_0;
        value |= ((long)bytes[pos++] << 8) 		& MASK_BYTE_1;
        value |= ((long)bytes[pos++] << 16) 	& MASK_BYTE_2;
        value |= ((long)bytes[pos++] << 24) 	& MASK_BYTE_3;
        value |= ((long)bytes[pos++] << 32) 	& MASK_BYTE_4;
        value |= ((long)bytes[pos++] << 40) 	& MASK_BYTE_5;
        value |= ((long)bytes[pos++] << 48) 	& MASK_BYTE_6;
        value |= ((long)bytes[pos++] << 56) 	& MASK_BYTE_7;
        return value;
    }

    public static short toShort(byte[] bytes) {
        return toShort(bytes, 0);
    }

    public static short toShort(byte[] bytes, int begin) {
        int pos = begin;
        long value = 0; // 1 * 2 = 2 bytes
        // Same masking as toInt, over two bytes. The cast to short keeps the low 16 bits, so FF FF
        // becomes -1.
        value |= (bytes[pos++] << 0) & MASK_BYTE_0;
        value |= (bytes[pos++] << 8) & MASK_BYTE_1;
        return (short)value;
    }
}
