// Stand-in for the virtual-app runtime's persistence layer: one Parcel file, a version, then the subclass's data.
package meta.core.server.pm;

import android.os.Parcel;

import com.tencent.ados.AppLog;
import com.tencent.ados.FileIo;

import core.meta.metaapp.clvoc.server.override.MAppManagerService;

import java.io.File;

import meta.core.os.AppDirs;

public abstract class PersistenceLayerBase {
    public static final int VERSION = 5;
    protected final MAppManagerService packageManager;
    /**
     * Set when the data changed since the file was last written.
     */
    protected boolean dirty;

    protected PersistenceLayerBase(MAppManagerService packageManager) {
        this.packageManager = packageManager;
    }

    private File getFile() {
        return new File(AppDirs.getBaseDir(), "system/packages.ini");
    }

    public abstract void writeData(Parcel dest);

    public abstract void readData(Parcel source, int version);

    public boolean save() {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(VERSION);
            writeData(parcel);
            dirty = false;
            return FileIo.writeBytes(getFile(), parcel.marshall());
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Reads the file, if there is one; a file that can not be read leaves the data as it was.
     */
    public void load() {
        byte[] data = getFile().isFile() ? FileIo.readBytes(getFile()) : null;
        if (data == null) {
            return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            readData(parcel, parcel.readInt());
        } catch (RuntimeException e) {
            AppLog.w("PersistenceLayer", "read failed", getFile(), e.toString());
        } finally {
            parcel.recycle();
        }
    }
}
