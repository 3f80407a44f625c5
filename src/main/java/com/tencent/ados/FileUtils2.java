package com.tencent.ados;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File-system steps that report success instead of throwing.
 */
public class FileUtils2 {
    public static boolean fileExists(String path) {
        // False for a directory: only a regular file counts.
        return new File(path).isFile();
    }

    /**
     * Deletes a file or a whole directory tree; true when nothing is left at the path.
     */
    public static boolean delete(File file) {
        // listFiles is null for a plain file, which skips the loop; children go first because a
        // dir must be empty to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // A path that is already gone counts as success.
        return file.delete() || !file.exists();
    }

    public static boolean deleteFile(File file) {
        return delete(file);
    }

    public static boolean createDirectory(File dir) {
        // mkdirs returns false when the dir already exists, so that case is checked first.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Creates the parent dirs of an output file.
     */
    public static boolean mkdirs(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        // The path is made absolute first, so parent is null only at the root.
        return parent == null || createDirectory(parent);
    }

    public static boolean copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src)) {
            FileIo.copyToFile(dst, in);
            return true;
        } catch (IOException e) {
            AppLog.w("FileUtils2", "copy failed", src, dst, e.toString());
            return false;
        }
    }

    public static boolean replaceFile(File src, File dst) {
        // A plain rename: false when it fails, with src left where it was.
        return src.renameTo(dst);
    }

    public static boolean prepareFile(String path) {
        return prepareFile(new File(path));
    }

    /**
     * Creates the parent dirs and an empty file if none is there yet.
     */
    public static boolean prepareFile(File file) {
        try {
            if (!mkdirs(file)) {
                return false;
            }
            // An existing file is kept as it is, not truncated.
            return file.isFile() || file.createNewFile();
        } catch (IOException e) {
            AppLog.w("FileUtils2", "prepare failed", file, e.toString());
            return false;
        }
    }

    /**
     * The files and dirs in dir; none when it is missing or no dir.
     */
    public static File[] listFiles(File dir) {
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }
}
