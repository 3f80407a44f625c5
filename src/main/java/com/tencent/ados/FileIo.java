package com.tencent.ados;

import android.os.Parcel;

import core.meta.metaapp.common.serialize.base.BytesSer;
import core.meta.metaapp.common.serialize.base.ParcelableEx;
import core.meta.metaapp.common.utils.AndroidUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

/**
 * Whole-file reads and writes of bytes, BytesSer records and parcelled objects. Writers create the
 * parent dirs; readers return null or false instead of throwing.
 */
public class FileIo {
    public static byte[] readBytes(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // Sized by the length at this moment; a file that shrinks meanwhile leaves the read
            // short, which returns null.
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            // read may return fewer bytes than asked, so it loops until the buffer is full or the
            // stream ends.
            while (n < data.length) {
                int len = in.read(data, n, data.length - n);
                if (len < 0) {
                    break;
                }
                n += len;
            }
            // A short read counts as failure; bytes past the length taken at open are not read.
            return n == data.length ? data : null;
        } catch (Throwable e) {
            AppLog.w("FileIo", "read failed", file, e.toString());
            return null;
        }
    }

    public static boolean writeBytes(File file, byte[] data) {
        try {
            copyToFile(file, new ByteArrayInputStream(data));
            return true;
        } catch (Throwable e) {
            AppLog.w("FileIo", "write failed", file, e.toString());
            return false;
        }
    }

    /**
     * The file's lines; none when it is missing or empty.
     */
    public static String[] readLines(File file) {
        byte[] data = readBytes(file);
        // Splits on \n and \r\n; split drops trailing empty strings, so "a\n" gives one line.
        return data == null || data.length == 0 ? new String[0] : new String(data, StandardCharsets.UTF_8).split("\r?\n");
    }

    /**
     * The file's text, or null when it can not be read.
     */
    public static String readString(File file) {
        byte[] data = readBytes(file);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static boolean writeText(File file, String text) {
        return writeBytes(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean writeSerialized(File file, BytesSer ser) {
        byte[] data = ser.serialize();
        // A serializer that yields null writes nothing and returns false.
        return data != null && writeBytes(file, data);
    }

    /**
     * Returns ser filled from the file, or null when the file is missing or its record does not
     * fit.
     */
    public static <T extends BytesSer> T readSerialized(File file, T ser) {
        // deserialize gets null when the file is missing or unreadable.
        return ser.deserialize(readBytes(file)) ? ser : null;
    }

    public static boolean writeParcelable(File file, ParcelableEx object) {
        // Obtained from the pool and recycled in finally, even when writeToParcel throws.
        Parcel parcel = Parcel.obtain();
        try {
            object.writeToParcel(parcel, 0);
            return writeBytes(file, parcel.marshall());
        } finally {
            parcel.recycle();
        }
    }

    public static boolean readParcelable(File file, ParcelableEx object) {
        byte[] data = readBytes(file);
        if (data == null) {
            return false;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end; it must go back to 0 before reading.
            parcel.setDataPosition(0);
            object.readFromParcel(parcel);
            return true;
        } catch (Throwable e) {
            AppLog.w("FileIo", "parcel read failed", file, e.toString());
            return false;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Writes the first entry of the zip that in reads, as a compressed APK asset holds its APK, to
     * target; false when there is none or it can not be read. Closes in.
     */
    public static boolean unzip(File target, InputStream in) {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // Only the first entry is written; any later entries are ignored.
            if (zip.getNextEntry() == null) {
                return false;
            }
            // ZipInputStream reads just the current entry, so the copy stops at its end.
            copyToFile(target, zip);
            return true;
        } catch (IOException e) {
            AppLog.w("FileIo", "unzip failed", target, e.toString());
            return false;
        }
    }

    public static void copyToFile(File target, InputStream in) throws IOException {
        // FileOutputStream does not create missing parent dirs, so they are made first.
        if (!FileUtils2.mkdirs(target)) {
            throw new IOException("can not create " + target.getAbsoluteFile().getParentFile());
        }
        // An existing target is truncated.
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buf = new byte[16 * 1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            // Only out is closed here; in stays with the caller.
            AndroidUtils.closeQuietly(out);
        }
    }
}
