/*
 * Base for classes that turn their state into a self-describing byte array and back. serialize
 * resets the shared ByteArray, writes the class's simple name, the version and the subclass
 * payload, then stamps the total length into the 4-byte head. deserialize(byte[]) loads the bytes,
 * skips the name and rejects a version mismatch, and only then hands the buffer to the subclass
 * reader. The public serialize and deserialize methods hold the buffer's lock while they work on
 * it.
 */
package core.meta.metaapp.common.serialize.base;

import android.util.Log;

import com.tencent.ados.AppLog;

import core.meta.metaapp.common.serialize.item.ByteArray;

/**
 * 序列化基类：写入类名和版本，并在头部写入长度
 */
public abstract class BytesSer {

    /**
     * This buffer serves every call on this object. With the one-argument constructor it is the
     * caller's ByteArray, so each serialize rewrites that array's contents.
     */
    protected final ByteArray buffer;

    public BytesSer() {
        buffer = new ByteArray();
    }

    public BytesSer(ByteArray byteArray) {
        buffer = byteArray;
    }

    protected String clazz() {
        return this.getClass().getSimpleName();
    }

    /**
     * 从对方这里copy一份新的，不对等会失败
     */
    public boolean copy(BytesSer other) {
        // The runtime classes must match exactly, so even a subclass of this class is rejected.
        if (other.getClass() != getClass()) {
            return false;
        }

        // If other's serialize fails it returns null, and deserialize then returns false for that
        // empty input.
        return deserialize(other.serialize());
    }

    protected abstract void deserialize(ByteArray source);

    public boolean deserialize() {
        synchronized (buffer) {
            try {
                buffer.setPosition(0);
                // 协议类先读出来也不验证
                buffer.readString();

                int ver = buffer.readInt();
                // A stored version that differs from version() ends the read with false, so bytes
                // written under another layout never reach the subclass reader.
                if (ver != version()) {
                    Log.i("Ser", "deserialize version not equals");
                    AppLog.warn(getTag(), clazz(), "deserialize with wrong version", ver, "current is", version());
                    return false;
                }
                deserialize(buffer);
                return true;
            } catch (Throwable e) {
                AppLog.error(getTag(), clazz(), e);
                return false;
            }
        }
    }

    public boolean deserialize(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            Log.i("Ser", "deserialize bytes empty");
            return false;
        }
        synchronized (buffer) {
            try {
                buffer.setData(bytes);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return deserialize();
    }

    protected String getTag() {
        return this.getClass().getSimpleName();
    }

    protected abstract void serialize(ByteArray target);

    public byte[] serialize() {
        synchronized (buffer) {
            try {
                // reset buffer
                buffer.setPosition(0);
                buffer.write(clazz());
                buffer.write(version());
                serialize(buffer);
                // This step must come last: it writes the final len into bytes 0 to 3, and that
                // count includes the 4-byte head itself.
                buffer.setLengthToHead();

                return buffer.getData();
            } catch (Throwable e) {
                AppLog.error(getTag(), clazz(), e);
                return null;
            }
        }

    }

    protected abstract int version();
}
