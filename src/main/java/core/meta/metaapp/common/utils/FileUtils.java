/*
 * Small file helpers: a cached MetaApp folder under external storage, a reader that returns a
 * whole file as text, and a UTF-8 writer that can also run on a background task. Failures are
 * printed and swallowed, so readFile returns an empty string and write leaves the file as it is.
 */
package core.meta.metaapp.common.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.tencent.ados.AsyncTaskRunner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileUtils {
    /**
     * An empty string means not yet computed; getAppDir fills it once, and later calls return the
     * cached path without checking the folder again.
     */
    private static String cachedDir = "";
    private static final File EXTERNAL_STORAGE = Environment.getExternalStorageDirectory();
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * 获取外部存储下的 MetaApp 目录，不存在则创建.
     */
    public static String getAppDir() {
        if ("".equals(cachedDir)) {
            cachedDir = EXTERNAL_STORAGE.getAbsolutePath() + "/MetaApp";
            File dir = new File(cachedDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return cachedDir;
    }

    /**
     * 从文件中读取内容.
     */
    public static String readFile(String filePath) {
        File file = new File(filePath);
        StringBuilder content = new StringBuilder();
        if (file.exists()) {
            try (FileInputStream istream = new FileInputStream(file);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(istream))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Line breaks are dropped, so a file holding "1\n2" reads as "12", and a
                    // one-line sysfs value comes back without its newline.
                    content.append(line);
                }
                return content.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A missing file and a read error both give "", the same as an empty file.
        return "";
    }

    /**
     *用work线程进行写文件
     */
    public static void writeAsync(String content, File file, boolean append) {
        // Empty or null content, or a null file, is dropped before any task is queued.
        if (TextUtils.isEmpty(content) || file == null) {
            return;
        }
        AsyncTaskRunner.execute(() -> write(content, file, append));
    }

    /**
     * 对文件的写操作.
     *
     * @param content 待写入内容
     * @param path    写入路径
     * @param append  是否追加到原有内容
     */
    public static void write(String content, File path, boolean append) {
        try {
            // getParentFile is null for a path with no parent part; the resulting exception is
            // caught below and printed.
            if (!path.getParentFile().exists()) {
                path.getParentFile().mkdirs();
            }

            if (!path.exists()) {
                path.createNewFile();
            }
            BufferedWriter out = null;
            try {
                // With append false the file is truncated; with true, content is added at its end.
                FileOutputStream fileWriter = new FileOutputStream(path, append);
                out = new BufferedWriter(new OutputStreamWriter(fileWriter, "UTF-8"));
                out.write(content);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
