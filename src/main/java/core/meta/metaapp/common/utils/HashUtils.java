/*
 * Produces lowercase hex message digests of streams, whole files, file ranges, byte arrays and
 * strings, with one shared Digester per algorithm name. Each call creates its own MessageDigest,
 * so a Digester holds only its algorithm name. Failures, including an unknown algorithm or an I/O
 * error, return null instead of throwing.
 */
package core.meta.metaapp.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

public class HashUtils {
    private static final String[] HEX_DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
    public static final Digester MD5 = new Digester("MD5");
    public static final Digester SHA = new Digester("SHA");
    public static final Digester SHA1 = new Digester("SHA1");
    public static final Digester SHA256 = new Digester("SHA-256");
    public static final Digester SHA512 = new Digester("SHA-512");

    private static String toHex(byte d) {
        // Masking after the sign-extending shift keeps negative bytes in range; (byte) 0xAB gives
        // "a" then "b".
        return HEX_DIGITS[(d >> 4) & 0xF] + HEX_DIGITS[d & 0xF];
    }

    private static String toHex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        // Two chars per byte, so a 20-byte SHA1 digest becomes 40 hex chars.
        for (byte b : data) {
            builder.append(toHex(b));
        }
        return builder.toString();
    }

    public static class Digester {
        final String algorithm;

        Digester(String algorithm) {
            this.algorithm = algorithm;
        }

        public String digest(InputStream input) {
            try {
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                // Reads to end of stream in 16 KB blocks; the caller owns the stream and must
                // close it.
                byte[] buffer = new byte[16384];
                while (true) {
                    int length = input.read(buffer);
                    if (length == -1)
                        return toHex(digest.digest());
                    digest.update(buffer, 0, length);
                }
            } catch (Exception e) {
                return null;
            }
        }

        public String digest(File data, long from, long length) {
            RandomAccessFile raf = null;
            try {
                // Hashes at most length bytes starting at offset from; a range that runs past the
                // end of the file hashes only the bytes present.
                raf = new RandomAccessFile(data, "r");
                raf.seek(from);
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                byte[] buffer = new byte[16384];
                long readTotal = 0;
                while (true) {
                    int readBytes = raf.read(buffer);
                    if (readBytes == -1)
                        break;
                    readTotal += readBytes;
                    // An overshooting read is trimmed: with length 20000, two 16384-byte reads
                    // reach 32768, which is 12768 too many, so 3616 bytes of the second block are
                    // hashed; a length of 0 hashes nothing.
                    if (readTotal > length) {
                        readBytes -= (int) (readTotal - length);
                        digest.update(buffer, 0, readBytes);
                        break;
                    } else {
                        digest.update(buffer, 0, readBytes);
                    }
                }
                return toHex(digest.digest());
            } catch (Throwable e) {
                return null;
            } finally {
                AndroidUtils.closeQuietly(raf);
            }
        }

        public String digest(File data, ByteRange range) {
            // The end is exclusive: start 100 and end 200 hash the 100 bytes at offsets 100 to
            // 199.
            return digest(data, range.start, range.end - range.start);
        }

        public String digest(File data) {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(data);
                return digest(stream);
            } catch (Throwable e) {
                return null;
            } finally {
                // The stream opened here is closed here, unlike the InputStream overload.
                AndroidUtils.closeQuietly(stream);
            }
        }

        public String digest(byte[] data) {
            try {
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                return toHex(digest.digest(data));
            } catch (Throwable e) {
                return null;
            }
        }

        public String digest(String data) {
            // Bytes come from the platform default charset; a null string throws
            // NullPointerException here instead of returning null.
            return digest(data.getBytes());
        }
    }
}
