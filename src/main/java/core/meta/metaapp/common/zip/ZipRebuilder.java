/*
 * Builds a smaller zip from a local one by copying only the named entries' raw bytes and writing a
 * fresh central directory and end record; it also extracts entries with java.util.zip. getRebuilds
 * scans the source's central directory into ZipChunkRebuild records sorted by offset, each with
 * the byte span of its entry. rebuildZip copies the selected spans back to back into the
 * destination, rewrites each copied header's offset, and appends the directory and the end record.
 * Entry data is never recompressed, so the copied bytes stay exactly as they were in the source.
 */
package core.meta.metaapp.common.zip;

import com.tencent.ados.AppLog;
import com.tencent.ados.FileIo;

import core.meta.metaapp.common.utils.LittleEndianCodec;
import core.meta.metaapp.common.utils.AndroidUtils;
import core.meta.metaapp.common.utils.ByteRange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipRebuilder {

    // 构成重新打包zip的基本单位
    public static class ZipChunkRebuild {
        // 该chunk对应central directory文件头
        byte[] centralHeader = null;
        // local文件+file数据的总大小
        long chunkSize = -1;
        // 文件名
        String name = null;

        @Override
        public String toString() {
            return "ZipChunkRebuild{" +
                    "offset=" + getOffset() +
                    ", chunkSize=" + chunkSize +
                    ", name='" + name + '\'' +
                    '}';
        }

        /**
         * Reads the local header offset stored at byte 42 of the central directory header, so it
         * reflects the header bytes, including after setOffset.
         */
        long getOffset() {
            return LittleEndianCodec.readUInt32(centralHeader, 42);
        }

        void setOffset(long val) {
            LittleEndianCodec.writeUInt32(val, centralHeader, 42);
        }

        /**
         * Rebuilds the name from the header bytes, with its length at byte 28 and its text from
         * byte 46, decoded with the platform default charset.
         */
        String getName() {
            int filenameLen = LittleEndianCodec.readUInt16(centralHeader, 28);
            byte[] name = new byte[filenameLen];
            System.arraycopy(centralHeader, 46, name, 0, filenameLen);
            return new String(name);
        }
    }

    // 从zip文件里提取相应的rebuild的chunk
    public static List<ZipChunkRebuild> getRebuilds(File zipFile) {
        // The result is never null: it is empty when no central directory is found, and otherwise
        // holds whatever was parsed before any exception.
        List<ZipChunkRebuild> zipChunkRebuilds = new ArrayList<>();
        // 取得central directory
        ByteRange byteRange = ZipCentralDirectory.findCentralDirectory(zipFile);
        if (byteRange == null) {
            AppLog.warn("ZIP", "central directory is null when get rebuilds");
            return zipChunkRebuilds;
        }

        RandomAccessFile zipReader = null;
        try {
            zipReader = new RandomAccessFile(zipFile, "r");

            int count = (int) (byteRange.getEnd() - byteRange.getStart());
            // 读取"中央目录"到本地
            byte[] cd = new byte[count];

            zipReader.seek(byteRange.getStart());
            // 读取"中央目录"
            zipReader.read(cd, 0, cd.length);

            int startIndex = 0;
            while (true) {
                // 读取文件头标记
                long magic = LittleEndianCodec.readUInt32(cd, startIndex);

                // 0x02014b50 is the central directory file header signature, and the first record
                // that does not match ends the scan.
                if (magic != 0x02014b50) {
                    // 不是central directory header, 跳出
                    break;
                }

                int firstBlockSize = 46;

                int filenameLen = LittleEndianCodec.readUInt16(cd, startIndex + 28);
                int extraFieldLen = LittleEndianCodec.readUInt16(cd, startIndex + 30);
                int fieldCommentLen = LittleEndianCodec.readUInt16(cd, startIndex + 32);

                // For a 5-byte name, 24 bytes of extra field and no comment, the header is 46 + 5
                // + 24 + 0 = 75 bytes, and the next header starts 75 bytes later.
                int blockSize = firstBlockSize + filenameLen + extraFieldLen + fieldCommentLen;

                byte[] name = new byte[filenameLen];
                // 拷贝文件名
                System.arraycopy(cd, startIndex + firstBlockSize, name, 0, filenameLen);

                startIndex += blockSize;

                ZipChunkRebuild cr = new ZipChunkRebuild();
                cr.name = new String(name);
                // 拷贝文件头前缀 + 文件名 + 描述信息
                cr.centralHeader = new byte[blockSize];
                System.arraycopy(cd, startIndex - blockSize, cr.centralHeader, 0, blockSize);

                zipChunkRebuilds.add(cr);
            }

            // sort by offset
            Collections.sort(zipChunkRebuilds, (o1, o2) -> Long.compare(o1.getOffset(), o2.getOffset()));

            // 找出每个chunk的大小
            ZipChunkRebuild previous = null;
            // Sorting by offset lets each entry's span run up to the next entry's offset, so a
            // span covers everything from its local header to the next entry. With offsets 0, 120
            // and 500 and the directory at 900, the sizes are 120, 380 and 400.
            for (ZipChunkRebuild zr : zipChunkRebuilds) {
                if (previous != null) {
                    previous.chunkSize = zr.getOffset() - previous.getOffset();
                }
                previous = zr;
            }

            // The last entry's span ends where the central directory starts.
            if (previous != null)
                previous.chunkSize = byteRange.getStart() - previous.getOffset();

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            AndroidUtils.closeQuietly(zipReader);
        }

        return zipChunkRebuilds;
    }

    /**
     * Extracts every entry under dir and returns false on the first error; entries already written
     * stay in place.
     */
    public static boolean extractAll(File src, File dir) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(src);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String namePath = entry.getName();
                File target = entryFile(dir, namePath);

                InputStream is = zipFile.getInputStream(entry);
                FileIo.copyToFile(target, is);
                AndroidUtils.closeQuietly(is);
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            AndroidUtils.closeQuietly(zipFile);
        }
    }

    /**
     * Rejects names whose canonical path leaves dir. The separator is appended to the base so
     * that, with dir /data/out, an entry resolving to /data/outside/x is refused instead of
     * matching the prefix /data/out.
     */
    private static File entryFile(File dir, String name) throws IOException {
        File target = new File(dir, name);
        String basePath = dir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("zip entry outside target dir: " + name);
        }
        return target;
    }

    /**
     * Copies only entries whose exact name is a key of the map, each to its mapped file. Keys with
     * no matching entry are ignored, and the method still returns true.
     */
    public static boolean extractEntries(File src, Map<String, File> entryFileMap) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(src);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String namePath = entry.getName();
                if (!entryFileMap.containsKey(namePath)) {
                    continue;
                }

                InputStream is = zipFile.getInputStream(entry);

                FileIo.copyToFile(entryFileMap.get(namePath), is);
                AndroidUtils.closeQuietly(is);
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            AndroidUtils.closeQuietly(zipFile);
        }
    }


    /**
     * Parses the chunks from src first, then rebuilds from them.
     */
    public static boolean rebuildZip(File src, Set<String> using, File dst) {
        List<ZipChunkRebuild> rebuilds = getRebuilds(src);
        return rebuildZip(src, rebuilds, using, dst);
    }

    // 重新打包zip
    private static final Object lock = new Object();

    /**
     * Returns false when the list is empty, when no chunk is named in using, or on any I/O error.
     * Chunks are written in list order, which getRebuilds makes offset order, and the directory
     * headers follow in that same order.
     */
    public static boolean rebuildZip(File src, List<ZipChunkRebuild> rebuilds, Set<String> using, File dst) {
        if (rebuilds.size() == 0) {
            AppLog.warn("ZIP", "rebuilds.size() == 0");
            return false;
        }

        // 源文件reader
        RandomAccessFile srcReader = AndroidUtils.openRandomAccessFile(src, "r");
        // 目标文件
        RandomAccessFile dstWriter = AndroidUtils.openRandomAccessFile(dst, "rw");
        try {
            // A failed open reaches the catch block as a Throwable, so the method returns false
            // and closes whichever file did open.
            if (srcReader == null)
                throw new Throwable("src raf create failed");
            if (dstWriter == null)
                throw new Throwable("dst raf create failed");

            // 清空目标文件
            dstWriter.setLength(0);

            long position = 0;

            List<ZipChunkRebuild> actualRebuilds = new ArrayList<>();
            for (ZipChunkRebuild rebuild : rebuilds) {
                // 这里by name过滤
                if (using.contains(rebuild.name)) {
                    // A copy gets the new offset, so the caller's list can serve another rebuild.
                    ZipChunkRebuild copy = new ZipChunkRebuild();
                    copy.name = rebuild.name;
                    copy.chunkSize = rebuild.chunkSize;
                    copy.centralHeader = rebuild.centralHeader.clone();
                    actualRebuilds.add(copy);
                }
            }

            if (actualRebuilds.size() == 0) {
                AppLog.warn("ZIP", "using.size() == 0");
                return false;
            }

            for (ZipChunkRebuild rebuild : actualRebuilds) {
                // A size that was never computed cannot be mapped, and the exception ends the
                // rebuild with false.
                if (rebuild.chunkSize == -1) {
                    throw new RuntimeException(rebuild.getName() + "has chunk size -1");
                }

                MappedByteBuffer srcBuffer = null;
                MappedByteBuffer buffer = null;
                // The static lock serializes mapping and flushing across threads, while the copy
                // done by put runs outside it.
                synchronized (lock) {
                    // 每次取最大为Integer.MAX_VALUE的内存大小
                    srcBuffer = srcReader.getChannel().map(FileChannel.MapMode.READ_ONLY,
                            rebuild.getOffset(), rebuild.chunkSize);

                    buffer = dstWriter.getChannel().map(FileChannel.MapMode.READ_WRITE,
                            position, rebuild.chunkSize);
                }

                buffer.put(srcBuffer);

                synchronized (lock) {
                    buffer.force();
                }
                srcBuffer.clear();
                buffer.clear();

                // Only the copy's header changes: its local header offset becomes the chunk's new
                // position in dst.
                rebuild.setOffset(position);

                // Example: chunks of 120 and 400 bytes land at 0 and 120, which leaves position at
                // 520, where the directory starts.
                position += rebuild.chunkSize;
            }
            dstWriter.seek(position);

            for (ZipChunkRebuild rebuild : actualRebuilds) {
                // 复制central directory文件头
                dstWriter.write(rebuild.centralHeader);
            }

            // end of central directory 记录的起始位置
            long endRecordStart = dstWriter.getFilePointer();

            // These bytes are the end of central directory signature 0x06054b50 in little-endian
            // order.
            byte[] endSignature = new byte[]{80, 75, 5, 6};
            dstWriter.write(endSignature);

            // Four zero bytes hold the number of this disk and of the disk where the directory
            // starts, both 0 for a single-file archive.
            byte[] field = new byte[4];
            dstWriter.write(field);

            field = new byte[2];
            LittleEndianCodec.writeUInt16(actualRebuilds.size(), field, 0);

            // The same 16-bit count is written twice, once for the entries on this disk and once
            // for the total entries.
            dstWriter.write(field);
            dstWriter.write(field);

            byte[] centralDirectorySize = new byte[4];
            // central directory size
            LittleEndianCodec.writeUInt32(endRecordStart - position, centralDirectorySize, 0);
            // The directory size is the distance from its start at position to the end record.
            dstWriter.write(centralDirectorySize);

            byte[] centralDirectoryOffset = new byte[4];
            // The directory offset is position, right after the last copied chunk.
            LittleEndianCodec.writeUInt32(position, centralDirectoryOffset, 0);
            dstWriter.write(centralDirectoryOffset);

            // A zero comment length makes the end record the last thing in the file, and the
            // earlier setLength(0) leaves no bytes of an older dst after it.
            byte[] commentLen = new byte[2];
            // 注释长度
            dstWriter.write(commentLen);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            AndroidUtils.closeQuietly(srcReader, dstWriter);
        }
    }

}
