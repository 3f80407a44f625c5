/*
 * Mirrors parts of a remote zip into a local cache file of the same length, using HTTP range
 * requests so each downloaded byte lands at the offset it has on the server. getCentralDirectory
 * learns the remote length, fetches the tail and locates the central directory. downloadAndParse
 * fetches that directory and turns it into the list of entries, and downloadLocalFiles then
 * fetches the entries a ChunkFilter accepts. getLocalFiles chains the first two steps, and
 * downloadLocalFiles calls it when given no list. Each method reports failure by returning null or
 * false after printing the exception.
 */
package core.meta.metaapp.common.zip;

import com.tencent.ados.AppLog;
import com.tencent.ados.FileUtils2;
import com.tencent.ados.HttpConfigs;

import core.meta.metaapp.common.utils.AndroidUtils;
import core.meta.metaapp.common.utils.ByteRange;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class ZipDownloader {

    /**
     * Decides for each entry whether downloadLocalFiles fetches it; returning false skips that
     * entry.
     */
    public interface ChunkFilter {
        boolean on(ZipLocalFile zipLocalFile);
    }

    /**
     * A null range from getCentralDirectory makes downloadAndParse fail inside its try block, so
     * the result is then null as well.
     */
    public static List<ZipLocalFile> getLocalFiles(String url, File cacheFile) {
        ByteRange byteRange = getCentralDirectory(url, cacheFile);
        return downloadAndParse(url, cacheFile, byteRange);
    }

    // 下载中央目录 并解析出local文件列表
    public static List<ZipLocalFile> downloadAndParse(String url, File cacheFile, ByteRange byteRange) {
        Response testResponse = null;
        RandomAccessFile randomAccessFile = null;
        InputStream is = null;
        try {
            Request testRequest = new Request.Builder()
                    .url(url)
                    .header("RANGE", byteRange.rangeHeader()).build();
            // Only a missing body is treated as failure here, and the method then returns null.
            testResponse = HttpConfigs.client.execute(testRequest);
            if (testResponse.body() != null) {
                // 取得entity
                int len;
                randomAccessFile = new RandomAccessFile(cacheFile, "rw");
                // Writing at the range's own start keeps the cache file's offsets equal to the
                // remote ones, so parseLocalFiles reads the directory where the server has it.
                randomAccessFile.seek(byteRange.getStart());
                is = testResponse.body().byteStream();
                byte[] buf = new byte[16 * 1024];
                while ((len = is.read(buf)) != -1) {
                    randomAccessFile.write(buf, 0, len);
                }
                return ZipCentralDirectory.parseLocalFiles(cacheFile, byteRange);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            AndroidUtils.closeQuietly(randomAccessFile, is, testResponse);
        }
        return null;
    }

    /**
     * Writes each accepted entry's byte range into the cache file in place, and returns true only
     * when every accepted entry was fetched. The first failure returns false and leaves earlier
     * writes in the file. The filter is called for every entry and must not be null. A null list
     * is replaced by the result of getLocalFiles, which also resizes the cache file.
     */
    public static boolean downloadLocalFiles(String url, List<ZipLocalFile> zipLocalFileList, File cacheFile, ChunkFilter filter) {
        if (zipLocalFileList == null) {
            AppLog.info("downloadZipLocalFileWithZipLocalFileList list is null");
            zipLocalFileList = getLocalFiles(url, cacheFile);
            if (zipLocalFileList == null) {
                AppLog.warn("getInfo return list is null");
                return false;
            }
        }

        RandomAccessFile randomAccessFile = null;
        // 逐个下载被选中的分块
        try {
            // 创建本地文件写入实例
            randomAccessFile = new RandomAccessFile(cacheFile, "rw");

            int len = -1;
            for (ZipLocalFile zipLocalFile : zipLocalFileList) {
                if (!filter.on(zipLocalFile)) {
                    continue;
                }
                Request testRequest = new Request.Builder()
                        .header("RANGE", zipLocalFile.rangeHeader())
                        .url(url).build();
                Response testResponse = null;
                try {
                    testResponse = HttpConfigs.client.execute(testRequest);
                    AppLog.info("download", zipLocalFile.getName(), testResponse.code());
                    if (testResponse.body() != null) {
                        // Seeking to the entry's start puts its bytes at the same offset they have
                        // in the remote file.
                        randomAccessFile.seek(zipLocalFile.getStart());
                        byte[] buf = new byte[16 * 1024];
                        // 取得输入流
                        InputStream is = testResponse.body().byteStream();
                        while ((len = is.read(buf)) != -1) {
                            randomAccessFile.write(buf, 0, len);
                        }
                        testResponse.close();
                    } else {
                        // A missing body aborts the whole batch, not just this entry.
                        return false;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    AndroidUtils.closeQuietly(testResponse);
                }
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            AndroidUtils.closeQuietly(randomAccessFile);
        }
    }

    /**
     * Returns the central directory's range, or null when the server gives no length or a request
     * fails or has no body. The first request is a plain GET used only for its content length; its
     * body is never read, and it is closed in the finally block.
     */
    public static ByteRange getCentralDirectory(String url, File cacheFile) {
        Response response1 = null;
        Response response2 = null;
        RandomAccessFile received = null;
        InputStream is2 = null;
        try {
            if (cacheFile.getParentFile().exists())
                AppLog.info("getInfo", url);
            Request checkRequest = new Request.Builder()
                    .url(url).build();
            response1 = HttpConfigs.client.execute(checkRequest);
            if (response1.body() != null) {
                // contentLength() is -1 when the server sends no length; then there is no tail to
                // ask for.
                long len = response1.body().contentLength();
                AppLog.info("file length", len);
                if (len < 0) {
                    return null;
                }
                FileUtils2.prepareFile(cacheFile);
                received = new RandomAccessFile(cacheFile, "rw");
                // Sizing the file to the remote length lets later range writes go to any offset,
                // in any order.
                received.setLength(len);
                // Fetches the last 4096 bytes, where the end of central directory record is
                // expected, or the whole file when it is shorter.
                ByteRange seg = new ByteRange(Math.max(0, len - 4096), len);
                AppLog.info("testSeg", seg.rangeHeader());
                Request testRequest = new Request.Builder()
                        .url(url)
                        .header("RANGE", seg.rangeHeader()).build();
                // For a 10000-byte file the range starts at max(0, 10000 - 4096) = 5904 and ends
                // at 10000; for a 1000-byte file it starts at 0.
                response2 = HttpConfigs.client.execute(testRequest);
                if (response2.body() != null) {
                    received.seek(seg.getStart());
                    int len2 = -1;
                    // 取得entity
                    is2 = response2.body().byteStream();
                    byte[] buf = new byte[16 * 1024];
                    while ((len2 = is2.read(buf)) != -1) {
                        received.write(buf, 0, len2);
                    }
                    // The directory is located only from the tail bytes just written, read back
                    // from the cache file.
                    ByteRange centralDirectory = ZipCentralDirectory.findCentralDirectory(cacheFile, seg);
                    AppLog.info("centralDirectory seg", centralDirectory);
                    return centralDirectory;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            AndroidUtils.closeQuietly(received, response1, response2, is2);
        }
        return null;
    }
}
