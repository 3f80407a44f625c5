/*
 * Holds the zip entries, as ZipLocalFile segments, of a package's base.apk. They come either from
 * a stored zip_inf file or from parsing the archive's end record and central directory. tryGetInfo
 * picks the source, and parseZip fills segments and then cross-checks them against
 * java.util.zip.ZipFile. serialize and deserialize store the list as a count followed by each
 * entry's own serialized form.
 */
package core.meta.metaapp.common.serialize.item;

import com.tencent.ados.AppLog;
import com.tencent.ados.FileIo;

import core.meta.metaapp.common.serialize.base.BytesSer;
import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.common.zip.ZipLocalFile;
import core.meta.metaapp.common.zip.ZipCentralDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipInfo extends BytesSer {
    private static final String TAG = "ZipInfo";

    public final List<ZipLocalFile> segments = new ArrayList<>();

    @Override
    protected int version() {
        return 1;
    }

    /**
     * Returns false with segments empty when the end record or the central directory cannot be
     * parsed. If opening the archive with ZipFile throws, it returns false with segments already
     * filled.
     */
    private boolean parseZip(String zipPath) {
        segments.clear();
        File apk = new File(zipPath);
        ByteRange end = ZipCentralDirectory.parseEndRecord(apk);
        if (end == null) {
            AppLog.log(TAG, "parse end failed for", zipPath);
            return false;
        }

        List<ZipLocalFile> entries = ZipCentralDirectory.parseEntries(zipPath, end);
        if (entries == null) {
            AppLog.log(TAG, "parse central dir failed for", zipPath);
            return false;
        }

        segments.addAll(entries);
        try (ZipFile zf = new ZipFile(zipPath)) {
            check(zf);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Only logs. Each entry that ZipFile reports without a segment of the same name is logged, and
     * nothing is changed or returned.
     */
    public void check(ZipFile zf) {
        Set<String> names = new HashSet<>();
        for (ZipLocalFile item : segments) {
            names.add(item.getName());
        }
        Enumeration<? extends ZipEntry> it = zf.entries();
        while (it.hasMoreElements()) {
            ZipEntry entry = it.nextElement();
            if (!names.contains(entry.getName()))
                AppLog.log(TAG, "not includes to segments:", entry.getName());
        }
    }

    @Override
    protected void deserialize(ByteArray byteArray) {
        segments.clear();
        // Reads the count that serialize wrote, then reads each entry through
        // ZipLocalFile.deserialize, replacing the current list.
        int n = byteArray.readInt();
        for (int i = 0; i < n; ++i) {
            ZipLocalFile item = new ZipLocalFile();
            item.deserialize(byteArray);
            segments.add(item);
        }
    }

    @Override
    protected void serialize(ByteArray byteArray) {
        byteArray.write(segments.size());
        for (ZipLocalFile item: segments)
            item.serialize(byteArray);
    }

    public void show() {
        int i = 0;
        for (ZipLocalFile item : segments) {
            AppLog.print(TAG, i, " ", item, " ", item.getStart(), "-", item.getEnd());
            ++i;
        }
    }

    /**
     * A zip_inf file in the directory that reads into this object wins; otherwise base.apk in that
     * directory is parsed. The parsed result is not written to zip_inf here.
     */
    public boolean tryGetInfo(String fullPackagePath) {
        File fullPackageFile = new File(fullPackagePath, "base.apk");
        File info = new File(fullPackagePath, "zip_inf");
        if (info.exists() && FileIo.readSerialized(info, this) != null) {
            return true;
        }

        if (!fullPackageFile.exists()) {
            AppLog.log(TAG, fullPackageFile, "not exist");
            return false;
        }

        return parseZip(fullPackageFile.getAbsolutePath());
    }
}
