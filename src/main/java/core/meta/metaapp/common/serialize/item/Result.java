/*
 * Collects the outcome of an operation as a set of bit flags plus free-text descriptions and
 * throwables, and carries it between processes as a Parcelable. Each flag constant is a long whose
 * top byte picks one of eight slots in _flags and whose low bits mark the condition. bindFlag
 * records each constant's name in flagsMap so that _flags_ can print the names of the flags that
 * are set. add, remove, set, reset and merge change the state under the object's lock, while is,
 * not and isSuccess test it, with SUCCESS meaning that no slot holds any bit. writeToParcel and
 * readFromParcel must keep the same field order and VERSION.
 */
package core.meta.metaapp.common.serialize.item;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.tencent.ados.AppLog;

import core.meta.metaapp.common.serialize.base.ParcelableEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Result implements ParcelableEx {

    /**
     * Written as the first int of every parcel, and readFromParcel stops on any other value, so
     * this number and the layout writeToParcel produces must change together.
     */
    private static final int VERSION = 4;

    /**
     * One slot for each value 0 through 7 of a flag's top byte; a flag whose top byte falls
     * outside that range is logged and ignored.
     */
    private static final int INDICES = 8;

    private static final long ONE = 1;

    /**
     * Bits 56 to 63 of a flag hold its slot index and the bits below 56 hold its condition bits,
     * so flag >> 56 gives the slot.
     */
    private static final long INDEX_OFFSET = 56;

    /**
     * Slot 1. The other index constants are built from it: ERROR is slot 2, FILE is 3 (2|1), APK
     * is 4, TASK is 5 (4|1), NET is 6 (4|2) and OTHER is 7 (4|2|1).
     */
    private static final long INDEX_NORMAL = ONE << INDEX_OFFSET;

    private static final long INDEX_ERROR = INDEX_NORMAL << 1;

    private static final long INDEX_FILE = INDEX_ERROR | INDEX_NORMAL;

    /**
     * INDEX_APK_BASE yields 1 << 58, the same value as INDEX_APK, so NET lands in slot 6.
     */
    private static final long INDEX_NET = INDEX_APK_BASE() | INDEX_ERROR;

    private static final long INDEX_APK = INDEX_NORMAL << 2;

    private static final long INDEX_TASK = INDEX_APK | INDEX_NORMAL;

    private static final long INDEX_OTHER = INDEX_APK | INDEX_FILE;
    /**
     * SUCCESS has no slot: add ignores it, and is(SUCCESS) is true only while every slot is zero.
     */
    public static final long SUCCESS = 0;

    @SuppressLint("UseSparseArrays")
    public static final Map<Long, String> flagsMap = new HashMap<>();

    /**
     * Each constant is its slot's index bits ORed with one condition bit; for example TIMEOUT is
     * (1 << 57) | 4, which is slot 2.
     */
    public static final long INTERRUPTED = bindFlag(INDEX_NORMAL | (ONE), "INTERRUPTED");
    public static final long RETRY_ALL_FAILED = bindFlag(INDEX_NORMAL | (ONE << 1), "RETRY_ALL_FAILED");
    public static final long SOMETHING_NULL = bindFlag(INDEX_NORMAL | (ONE << 2), "SOMETHING_NULL");
    public static final long SOMETHING_WRONG = bindFlag(INDEX_NORMAL | (ONE << 3), "SOMETHING_WRONG");
    public static final long PERMISSION_REQUIRED = bindFlag(INDEX_NORMAL | (ONE << 4), "PERMISSION_REQUIRED");
    public static final long RESPONSE_CODE_ERROR = bindFlag(INDEX_ERROR | (ONE), "RESPONSE_CODE_ERROR");
    public static final long EXCEPTION = bindFlag(INDEX_ERROR | (ONE << 1), "EXCEPTION");
    public static final long TIMEOUT = bindFlag(INDEX_ERROR | (ONE << 2), "TIMEOUT");
    public static final long FILE_SIZE_ZERO = bindFlag(INDEX_FILE | (ONE), "FILE_SIZE_ZERO");
    public static final long FILE_NOT_EXIST = bindFlag(INDEX_FILE | (ONE << 1), "FILE_NOT_EXIST");
    public static final long FILE_NOT_COMPLETE = bindFlag(INDEX_FILE | (ONE << 2), "FILE_NOT_COMPLETE");
    public static final long FILE_IS_NOT_A_FILE = bindFlag(INDEX_FILE | (ONE << 3), "FILE_IS_NOT_A_FILE");
    public static final long CREATE_DIR_FAILED = bindFlag(INDEX_FILE | (ONE << 4), "CREATE_DIR_FAILED");
    public static final long RENAME_FILE_FAILED = bindFlag(INDEX_FILE | (ONE << 5), "RENAME_FILE_FAILED");
    public static final long DELETE_FILE_FAILED = bindFlag(INDEX_FILE | (ONE << 6), "DELETE_FILE_FAILED");
    public static final long UN7ZIP_FAILED = bindFlag(INDEX_FILE | (ONE << 7), "UN7ZIP_FAILED");
    public static final long FILE_DOWNLOADED_NOT_MATCH = bindFlag(INDEX_FILE | (ONE << 10), "FILE_DOWNLOADED_NOT_MATCH");
    public static final long FILE_RENAME_FAILED = bindFlag(INDEX_FILE | (ONE << 8), "FILE_RENAME_FAILED");
    public static final long COPY_FILE_FAILED = bindFlag(INDEX_FILE | (ONE << 9), "COPY_FILE_FAILED");
    public static final long CRC_ERROR = bindFlag(INDEX_OTHER | (ONE << 10), "CRC_ERROR");
    public static final long UNZIP_FAILED = bindFlag(INDEX_OTHER | (ONE << 11), "UNZIP_FAILED");
    public static final long BROKEN_APK_FILE = bindFlag(INDEX_APK | (ONE), "BROKEN_APK_FILE");
    public static final long BAD_LINK = bindFlag(INDEX_APK | (ONE << 1), "BAD_LINK");
    public static final long GET_APK_V_PKG_FAILED = bindFlag(INDEX_APK | (ONE << 2), "GET_APK_V_PKG_FAILED");
    public static final long TASK_RUNNING = bindFlag(INDEX_TASK | (ONE), "TASK_RUNNING");
    public static final long TASK_COMPLETE = bindFlag(INDEX_TASK | (ONE << 1), "TASK_COMPLETE");
    public static final long TASK_FAILED = bindFlag(INDEX_TASK | (ONE << 2), "TASK_FAILED");
    public static final long CONNECTION_EXCEPTION = bindFlag(INDEX_NET | (ONE), "CONNECTION_EXCEPTION");
    public static final long TRANS_TO_BYTES_FAILED = bindFlag(INDEX_OTHER | (ONE), "TRANS_TO_BYTES_FAILED");
    public static final long LOAD_FAILED = bindFlag(INDEX_OTHER | (ONE << 1), "LOAD_FAILED");
    public static final long GO_NEXT = bindFlag(INDEX_OTHER | (ONE << 2), "GO_NEXT");
    public static final long PACKAGE_CACHE_NOT_READY = bindFlag(INDEX_OTHER | (ONE << 3), "PACKAGE_CACHE_NOT_READY");
    public static final long TRY_NEXT_INSTALL_TASK = bindFlag(INDEX_OTHER | (ONE << 4), "TRY_NEXT_INSTALL_TASK");

    private static long INDEX_APK_BASE() {
        return INDEX_NORMAL << 2;
    }

    /**
     * Records the name for _flags_ and returns the flag unchanged so the call can initialize a
     * constant; a repeated key would overwrite the earlier name.
     */
    private static long bindFlag(long flag, String name) {
        flagsMap.put(flag, name);
        return flag;
    }

    /**
     * Volatile, so a tag set through tag(String), which takes no lock, is visible to other threads
     * that build log lines.
     */
    private volatile String _tag;

    /**
     * Slot i holds the OR of every flag added with top byte i, index bits included. _is_ and
     * _flags_ shift those index bits out before testing.
     */
    private final long[] _flags = new long[INDICES];

    private final List<String> _descriptions = new ArrayList<>();

    private final List<Throwable> _throwables = new ArrayList<>();

    private Result() {
        tag("Result");
    }

    public Result(String tag) {
        tag(tag);
    }

    /**
     * Sorts each argument by its runtime type: a Long is a flag, a Throwable is kept as it is, and
     * anything else is stored as String.valueOf(arg); nulls are skipped. Only a boxed long counts
     * as a flag, so an int argument such as 5 becomes the description "5".
     */
    private Result _add_(Object... args) {
        synchronized (this) {
            for (Object arg : args) {
                if (arg == null)
                    continue;

                if (arg instanceof Long) {
                    long flag = (long) arg;
                    if (flag != 0) {
                        // For TIMEOUT, ((1 << 57) | 4) >> 56 is 2, so _flags[2] gains that value.
                        int index = (int) (flag >> INDEX_OFFSET);
                        if (index >= 0 && index < INDICES)
                            _flags[index] |= flag;
                        else
                            AppLog.warn("[" + _tag + "]", "add flag index is out of range:", index);
                    }
                } else if (arg instanceof Throwable) {
                    _throwables.add((Throwable) arg);
                } else {
                    _descriptions.add(String.valueOf(arg));
                }
            }
        }
        return this;
    }

    /**
     * Puts a newline after each description, so a non-empty result ends with a newline.
     */
    private String _descriptions_() {
        StringBuilder stringBuilder = new StringBuilder();
        for (String description : _descriptions) {
            stringBuilder.append(description);
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * Lists the name of each registered flag that has a condition bit set in its slot, each
     * followed by " | ". The names follow HashMap iteration order, not declaration order.
     */
    private String _flags_() {
        StringBuilder stringBuilder = new StringBuilder("<flags>:");
        Iterator<Map.Entry<Long, String>> i = flagsMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<Long, String> entry = i.next();
            long flag = entry.getKey();
            String name = entry.getValue();
            int index = (int) (flag >> INDEX_OFFSET);
            if (index >= 0 && index < INDICES) {
                if (((_flags[index] & flag) << 8) != 0) {
                    stringBuilder.append(name);
                    stringBuilder.append(" | ");
                }
            } else
                AppLog.warn("[" + _tag + "]", "flag index is out of range:", index);
        }
        return stringBuilder.toString();
    }

    /**
     * With a non-zero flag, this is true when any of the flag's condition bits is set in its slot;
     * with 0, it is true only when all slots are zero.
     */
    private boolean _is_(long flag) {
        if (flag == 0) {
            for (int i = 0; i < INDICES; i++)
                if (_flags[i] != 0)
                    return false;
            return true;
        } else {
            // Example: after add(TIMEOUT), is(EXCEPTION) computes _flags[2] & ((1 << 57) | 2),
            // which is 1 << 57. The shift pushes that bit out to 0, so the call returns false.
            int index = (int) (flag >> INDEX_OFFSET);
            // the shift drops the index byte so only the flag bits are compared
            if (index >= 0 && index < INDICES)
                return ((_flags[index] & flag) << 8) != 0;
            else
                AppLog.warn("[" + _tag + "]", "flag index is out of range:", index);
            return false;
        }
    }

    /**
     * ORs each other result's slots into this one and appends its descriptions and throwables.
     * Nulls are skipped, and only this object's lock is taken.
     */
    private Result _merge_(Result... others) {
        synchronized (this) {
            for (Result other : others) {
                if (other == null)
                    continue;

                for (int i = 0; i < INDICES; i++)
                    _flags[i] |= other._flags[i];
                _descriptions.addAll(other._descriptions);
                _throwables.addAll(other._throwables);
            }
        }
        return this;
    }

    private boolean _not_(long flag) {
        return !_is_(flag);
    }

    /**
     * Undoes add by type. A flag's bits are cleared from its slot, and a Throwable or a
     * description is removed by equals, only the first match, as List.remove does.
     */
    private Result _remove_(Object... args) {
        synchronized (this) {
            for (Object arg : args) {
                if (arg == null)
                    continue;

                if (arg instanceof Long) {
                    long flag = (long) arg;
                    if (flag != 0) {
                        // Clearing with ~flag also clears the slot's index bits, but the condition
                        // bits of other flags in that slot remain, so is still sees them and
                        // is(SUCCESS) stays false.
                        int index = (int) (flag >> INDEX_OFFSET);
                        if (index >= 0 && index < INDICES)
                            _flags[index] &= ~flag;
                        else
                            AppLog.warn("[" + _tag + "]", "add flag index is out of range:", index);
                    }
                } else if (arg instanceof Throwable) {
                    _throwables.remove(arg);
                } else {
                    _descriptions.remove(String.valueOf(arg));
                }
            }
        }
        return this;
    }

    /**
     * Clears every slot and both lists, so afterwards is(SUCCESS) is true.
     */
    private Result _reset_() {
        synchronized (this) {
            for (int i = 0; i < INDICES; i++)
                _flags[i] = 0;
            _descriptions.clear();
            _throwables.clear();
        }
        return this;
    }

    private Result _tag_(String tag) {
        _tag = tag;
        return this;
    }

    /**
     * Appends the full stack trace of each throwable, as given by Log.getStackTraceString, each
     * followed by a newline.
     */
    private String _throwables_() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Throwable throwable : _throwables) {
            stringBuilder.append(Log.getStackTraceString(throwable));
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * A null result counts as a failure.
     */
    public static boolean isSuccess(Result result) {
        if (result == null)
            return false;

        return result.is(SUCCESS);
    }

    public Result add(Object... args) {
        return _add_(args);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds "[tag]" followed by the flag names, the descriptions and the stack traces, separated
     * by spaces.
     */
    public String description() {
        return "[" + _tag + "]" + _flags_() + " " + _descriptions_() + " " + _throwables_();
    }

    public String flags() {
        return _flags_();
    }

    public boolean is(long flag) {
        return _is_(flag);
    }

    public Result merge(Result... others) {
        return _merge_(others);
    }

    public boolean not(long flag) {
        return _not_(flag);
    }

    /**
     * Reads the layout that writeToParcel produces: the version, the tag, eight slot longs, a
     * count and then that many strings.
     */
    @Override
    public void readFromParcel(Parcel source) {
        int version = source.readInt();
        // On a version mismatch only the version int is consumed and the object keeps its current
        // state; when called from CREATOR, that is an empty result tagged "Result".
        if (version != VERSION) {
            AppLog.w("Result read from parcel got wrong version :", version);
            return;
        }
        _tag = source.readString();
        for (int i = 0; i < INDICES; i++) {
            _flags[i] = source.readLong();
        }
        int resultNumber;
        // The count covers descriptions and throwables together, so throwables arrive as their
        // toString text in _descriptions, and _throwables is not touched here.
        resultNumber = source.readInt();
        _descriptions.clear();
        for (int i = 0; i < resultNumber; i++)
            _descriptions.add(source.readString());
    }

    public Result remove(Object... args) {
        return _remove_(args);
    }

    public Result reset() {
        return _reset_();
    }

    /**
     * Replaces the whole state by running reset and then add, so set(TIMEOUT) leaves TIMEOUT as
     * the only flag.
     */
    public Result set(Object... args) {
        return _reset_()._add_(args);
    }

    /**
     * Logs the descriptions only while some flag is set; throwables are not logged here.
     */
    public Result showFailure() {
        if (_not_(SUCCESS))
            AppLog.w("Failures", _descriptions.toArray());
        return this;
    }

    public Result tag(String tag) {
        return _tag_(tag);
    }

    public String tag() {
        return _tag;
    }

    /**
     * The field order here must match readFromParcel. Throwables are written as their toString
     * text only, without stack traces.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(VERSION);
        dest.writeString(_tag);
        for (int i = 0; i < INDICES; i++)
            dest.writeLong(_flags[i]);
        dest.writeInt(_descriptions.size() + _throwables.size());
        for (String description : _descriptions)
            dest.writeString(description);
        for (Throwable throwable : _throwables)
            dest.writeString(throwable.toString());
    }

    /**
     * Builds each result through the private constructor, then lets readFromParcel fill in the
     * fields.
     */
    public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
        @Override
        public Result createFromParcel(Parcel source) {
            Result result = new Result();
            result.readFromParcel(source);
            return result;
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };
}
