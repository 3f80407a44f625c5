package core.meta.metaapp.common.zip;

import com.tencent.ados.AppLog;

import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.common.utils.LittleEndianCodec;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds a zip's central directory through its end record and lists the entries it names, each
 * with the byte range of its local record in the archive.
 */
public class ZipCentralDirectory {
    private static final String TAG = "ZipCD";
    private static final long END_SIGNATURE = 0x06054b50L;
    private static final long ENTRY_SIGNATURE = 0x02014b50L;
    /**
     * END_SIZE is the fixed part of the end record. ENTRY_SIZE is the fixed part of a central
     * directory header, which the name follows.
     */
    private static final int END_SIZE = 22;
    private static final int ENTRY_SIZE = 46;

    /**
     * Looks for the end record in the last 65,557 bytes (the record plus the longest comment).
     */
    public static ByteRange findCentralDirectory(File zip) {
        long length = zip.length();
        // For a 100,000-byte file the tail is [34,443, 100,000). A file shorter than 65,557 bytes
        // is read from 0.
        return findCentralDirectory(zip, new ByteRange(Math.max(0, length - END_SIZE - 0xFFFF), length));
    }

    public static ByteRange parseEndRecord(File zip) {
        return findCentralDirectory(zip);
    }

    /**
     * Reads only the bytes of tail, so the rest of a partly downloaded file may be holes. Returns
     * [offset, offset + size) of the central directory, or null when tail holds no end record.
     */
    public static ByteRange findCentralDirectory(File zip, ByteRange tail) {
        byte[] buf = read(zip, tail);
        if (buf != null) {
            // The scan goes backward from the last place a whole record fits, so the record
            // nearest the end wins.
            for (int i = buf.length - END_SIZE; i >= 0; i--) {
                if (LittleEndianCodec.readUInt32(buf, i) == END_SIGNATURE) {
                    // At offset 12 sits the central directory's size and at 16 its offset, both
                    // unsigned 32-bit.
                    long size = LittleEndianCodec.readUInt32(buf, i + 12);
                    long offset = LittleEndianCodec.readUInt32(buf, i + 16);
                    return new ByteRange(offset, offset + size);
                }
            }
        }
        AppLog.warn(TAG, "no end record in", zip, tail);
        return null;
    }

    /**
     * Walks the central directory headers in cd. The entries come in local offset order, each
     * ending where the next one starts, the last one at the central directory. Null on failure.
     */
    public static List<ZipLocalFile> parseLocalFiles(File zip, ByteRange cd) {
        byte[] buf = read(zip, cd);
        if (buf == null) {
            return null;
        }
        List<ZipLocalFile> entries = new ArrayList<>();
        int pos = 0;
        // The walk stops when fewer than 46 bytes are left or the next header's signature does not
        // match.
        while (buf.length - pos >= ENTRY_SIZE && LittleEndianCodec.readUInt32(buf, pos) == ENTRY_SIGNATURE) {
            int nameLength = LittleEndianCodec.readUInt16(buf, pos + 28);
            int extraLength = LittleEndianCodec.readUInt16(buf, pos + 30);
            int commentLength = LittleEndianCodec.readUInt16(buf, pos + 32);
            // Only the name has to fit. The extra field and comment are skipped by length without
            // being read.
            if (pos + ENTRY_SIZE + nameLength > buf.length) {
                AppLog.warn(TAG, "central directory cut short in", zip);
                return null;
            }
            ZipLocalFile entry = new ZipLocalFile();
            entry.setFlags(LittleEndianCodec.readUInt16(buf, pos + 8));
            entry.setMethod(LittleEndianCodec.readUInt16(buf, pos + 10));
            entry.setCompressedSize(LittleEndianCodec.readUInt32(buf, pos + 20));
            entry.setStart(LittleEndianCodec.readUInt32(buf, pos + 42));
            // The name is decoded with the platform's default charset.
            entry.setName(new String(buf, pos + ENTRY_SIZE, nameLength));
            entries.add(entry);
            pos += ENTRY_SIZE + nameLength + extraLength + commentLength;
        }
        // The directory's order need not be the file's. Sorting by local offset lets each entry
        // end where the next begins. For example, starts 0, 300 and 900 with the directory at 1500
        // give [0,300), [300,900) and [900,1500).
        Collections.sort(entries, (a, b) -> Long.compare(a.getStart(), b.getStart()));
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).setEnd(i + 1 < entries.size() ? entries.get(i + 1).getStart() : cd.getStart());
        }
        return entries;
    }

    /**
     * The entries of a whole zip file; null when it is no zip.
     */
    public static List<ZipLocalFile> readEntries(File zip) {
        // When no end record is found the range is null. read then fails inside its try and
        // returns null, so this returns null.
        return parseLocalFiles(zip, findCentralDirectory(zip));
    }

    public static List<ZipLocalFile> parseEntries(String zipPath, ByteRange cd) {
        return parseLocalFiles(new File(zipPath), cd);
    }

    private static byte[] read(File zip, ByteRange range) {
        try (RandomAccessFile file = new RandomAccessFile(zip, "r")) {
            // Exactly the range is read. A file that ends before the range does makes readFully
            // throw, which is logged and gives null.
            byte[] buf = new byte[(int) range.getLength()];
            file.seek(range.getStart());
            file.readFully(buf);
            return buf;
        } catch (Throwable e) {
            AppLog.warn(TAG, "read failed", zip, range, e.toString());
            return null;
        }
    }
}
