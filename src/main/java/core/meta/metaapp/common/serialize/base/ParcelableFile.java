/*
 * Gives a ParcelableEx type load and save methods, which pass a File and this object to FileIo's
 * readParcelable and writeParcelable.
 */
package core.meta.metaapp.common.serialize.base;

import com.tencent.ados.FileIo;

import java.io.File;

public abstract class ParcelableFile implements ParcelableEx {

    public void load(File file) {
        FileIo.readParcelable(file, this);
    }

    public void save(File file) {
        FileIo.writeParcelable(file, this);
    }
}
