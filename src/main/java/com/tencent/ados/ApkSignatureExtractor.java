/*
 * Pulls certificate bytes out of an APK. Each META-INF signature block entry (ApkEntryFilter mask
 * 512) is read whole, then walked header by header with readTlv until the first element inside the
 * certificates wrapper, which is copied out. Tag mismatches are only logged, so parsing continues
 * on unexpected data, and exceptions turn a result into null.
 */
package com.tencent.ados;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ApkSignatureExtractor {

    /**
     * Returns one array per matching entry in zip order, or an empty list when there are none.
     * Returns null when the file cannot be opened or iterated, and a null from readSignatureBlock
     * is added to the list as is. The ZipFile is closed in finally on every path.
     */
    public static List<byte[]> extractSignatures(File apk) {
        java.util.zip.ZipFile zip = null;
        try {
            List<byte[]> sigs = new ArrayList<>();
            zip = new java.util.zip.ZipFile(apk);
            Enumeration<? extends java.util.zip.ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                java.util.zip.ZipEntry entry = entries.nextElement();
                if (!ApkEntryFilter.accepts(entry.getName(), 512)) {
                    continue;
                }
                java.io.InputStream in = zip.getInputStream(entry);
                // getSize is -1 when the entry size is unknown, and readSignatureBlock then sizes
                // its buffer from available().
                byte[] sig = readSignatureBlock(in, (int) entry.getSize());
                sigs.add(sig);
            }

            return sigs;
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Throwable e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    private static void checkOptionalTag(int tag, int offset) {
        if (!TagChecker.isOptional(tag)) {
            AppLog.warn("APK-signature-parser", "unexpected tag", tag, "@",
                        Integer.toHexString(offset), "need Optional tag");
        }
    }

    private static void checkTag(int tag, int offset, int expectedTag) {
        if (tag != expectedTag) {
            AppLog.warn("APK-signature-parser", "unexpected tag", tag, "@",
                        Integer.toHexString(offset), "need", expectedTag);
        }
    }

    private static byte[] readSignatureBlock(java.io.InputStream in, int size) {
        try {
            byte[] data = new byte[size <= 0 ? in.available() : size];
            // Reads until the buffer is full, as one read of an inflating stream may return less.
            new java.io.DataInputStream(in).readFully(data);
            int pos = 0;
            TlvHeader signatureHead = readTlv(data, pos);
            checkTag(signatureHead.tag, pos, 48);
            // Adding headerSize steps into an element's contents, while adding totalSize skips the
            // element whole. The sequence mixes the two to descend through wrappers and pass over
            // siblings.
            pos = (int) (pos + signatureHead.headerSize);
            TlvHeader sigOidTlv = readTlv(data, pos);
            checkTag(sigOidTlv.tag, pos, 6);
            pos = (int) (pos + sigOidTlv.totalSize);
            TlvHeader contentTlv = readTlv(data, pos);
            checkOptionalTag(contentTlv.tag, pos);
            pos = (int) (pos + contentTlv.headerSize);
            TlvHeader signedDataTlv = readTlv(data, pos);
            checkTag(signedDataTlv.tag, pos, 48);
            pos = (int) (pos + signedDataTlv.headerSize);
            TlvHeader versionTlv = readTlv(data, pos);
            checkTag(versionTlv.tag, pos, 2);
            pos = (int) (pos + versionTlv.totalSize);
            TlvHeader digestAlgorithmsTlv = readTlv(data, pos);
            checkTag(digestAlgorithmsTlv.tag, pos, 49);
            // Skip the digestAlgorithms set (tag 49), then the contentInfo, to reach the optional
            // certificates wrapper.
            pos = (int) (pos + digestAlgorithmsTlv.totalSize);
            TlvHeader contentInfoTlv = readTlv(data, pos);
            checkTag(contentInfoTlv.tag, pos, 48);
            pos = (int) (pos + contentInfoTlv.totalSize);
            TlvHeader certificatesTlv = readTlv(data, pos);
            checkOptionalTag(certificatesTlv.tag, pos);
            pos = (int) (pos + certificatesTlv.headerSize);
            TlvHeader certificateTlv = readTlv(data, pos);
            checkTag(certificateTlv.tag, pos, 48);
            // The copy includes the element's own header: totalSize bytes starting at pos. A
            // length running past the data throws, and the method returns null.
            byte[] sig = new byte[(int) certificateTlv.totalSize];
            System.arraycopy(data, pos, sig, 0, sig.length);
            return sig;
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    private static class TagChecker {

        private static final boolean isOptional(int tag) {
            // Passes when bit 0x80 or 0x20 of the tag is set. For example, 0xA0 and 0x30 pass, and
            // 0x02 fails.
            return (tag & 160) != 0;
        }
    }

    /**
     * Holds one decoded header. readTlv always sets totalSize to headerSize plus length.
     */
    static class TlvHeader {

        int tag = 0;

        /**
         * TLV头和内容的占用字节数
         */
        long totalSize = 0L;

        /**
         * TLV内容部分的占用字节数(不包括TLV头)
         */
        long length = 0L;

        /**
         * TLV头部分的占用字节数
         */
        long headerSize = 0L;
    }

    /**
     * Decodes the header at pos without reading the value. A length byte below 0x80 is the length
     * itself, so 30 0A gives headerSize 2, length 10 and totalSize 12. Otherwise its low seven
     * bits count the big-endian length bytes that follow, so 30 82 01 F4 gives headerSize 4,
     * length 500 and totalSize 504.
     */
    private static ApkSignatureExtractor.TlvHeader readTlv(byte[] data, int pos) {
        ApkSignatureExtractor.TlvHeader tlv = new ApkSignatureExtractor.TlvHeader();
        int type = data[pos] & 255;
        ++pos;
        long headSize = 2L;
        long length = data[pos] & 255;
        if ((length & 128 & 255L) != 0L) {
            int lengthBytes = (int) (length & 127L);
            headSize = lengthBytes + 2;
            length = 0L;
            for (int i = 1; i <= lengthBytes; ++i) {
                length |= (data[pos + i] & 255L) << (lengthBytes - i) * 8;
            }
        }

        tlv.headerSize = headSize;
        tlv.tag = type;
        tlv.length = length;
        tlv.totalSize = tlv.headerSize + tlv.length;
        return tlv;
    }
}
