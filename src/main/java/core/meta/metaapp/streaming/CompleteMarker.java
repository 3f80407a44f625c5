/*
 * Stores a per-package completion flag as a serialized boolean in the app dir file "s_ok", using
 * the shared INSTANCE as the serializer. isComplete resets the flag to false, lets readSerialized
 * fill it through deserialize, and returns it, so the result is false unless a stored true is
 * read. Both methods are synchronized because they share that single field.
 */
package core.meta.metaapp.streaming;

import com.tencent.ados.FileIo;

import core.meta.metaapp.common.serialize.base.BytesSer;
import core.meta.metaapp.common.serialize.item.ByteArray;
import meta.core.os.AppDirs;

import java.io.File;

/**
 * Marks an apk as complete
 */
public class CompleteMarker extends BytesSer {

    public static final CompleteMarker INSTANCE = new CompleteMarker();

    private boolean complete = false;

    @Override
    protected void deserialize(ByteArray byteArray) {
        this.complete = byteArray.readBool();
    }

    public synchronized boolean isComplete(String packageName) {
        complete = false;
        File file = new File(AppDirs.getAppDir(packageName), "s_ok");
        FileIo.readSerialized(file, INSTANCE);
        return complete;
    }

    public synchronized void makeComplete(String packageName) {
        File file = new File(AppDirs.getAppDir(packageName), "s_ok");
        complete = true;
        FileIo.writeSerialized(file, INSTANCE);
    }

    @Override
    protected void serialize(ByteArray byteArray) {
        byteArray.write(this.complete);
    }

    @Override
    protected int version() {
        return 0;
    }
}
