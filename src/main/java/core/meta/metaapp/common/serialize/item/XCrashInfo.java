/*
 * Keeps crash records (client process name, time and stack trace) in the file x_crash.inf in the
 * app data directory, stored through BytesSer. add reloads the file, appends one record and
 * rewrites the whole file. getAllAndClear takes every stored record and empties the file, and send
 * broadcasts each record held in infoList. add and getAllAndClear are synchronized on the
 * receiver, so calls through the shared instance do not interleave.
 */
package core.meta.metaapp.common.serialize.item;

import android.content.Intent;
import android.util.Log;

import bridge.core.XEventBroadcaster;

import com.tencent.ados.AppContextHolder;
import com.tencent.ados.FileIo;

import core.meta.metaapp.common.serialize.base.BytesSer;
import core.meta.metaapp.common.utils.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class XCrashInfo extends BytesSer {
    private static final String FILE_NAME = "x_crash.inf";
    public static final XCrashInfo instance = new XCrashInfo();
    /**
     * A single crash record. serialize writes its fields as name, time, stack trace, and
     * deserialize must read them in that same order.
     */
    public static class Info {
        public String clientProcessName = null;
        public String errorStackTrace = null;
        public long time = 0;
    }
    public final List<XCrashInfo.Info> infoList = new ArrayList<>();

    /**
     * Read-modify-write. The bytes in the file go through deserialize, which replaces infoList,
     * before the new record is appended, so records from earlier calls are kept. Without a file,
     * the record is appended to whatever infoList already holds.
     */
    public synchronized void add(String clientProcess, Throwable e) {
        File file = new File(AppContextHolder.AppDefaults.dataDir, FILE_NAME);
        if (file.exists()) {
            deserialize(FileIo.readBytes(file));
        }
        Info info = new Info();
        info.clientProcessName = clientProcess;
        info.time = AndroidUtils.nowMillis();
        info.errorStackTrace = Log.getStackTraceString(e);
        infoList.add(info);

        FileIo.writeSerialized(file, this);
    }

    @Override
    protected void deserialize(ByteArray byteArray) {
        infoList.clear();
        int size = byteArray.readInt();
        for (int i = 0; i < size; ++i) {
            Info info = new Info();
            info.clientProcessName = byteArray.readString();
            info.time = byteArray.readLong();
            info.errorStackTrace = byteArray.readString();
            infoList.add(info);
        }
    }

    public synchronized XCrashInfo getAllAndClear() {
        File file = new File(AppContextHolder.AppDefaults.dataDir, FILE_NAME);
        XCrashInfo ret = new XCrashInfo();
        if (file.exists()) {
            byte[] data = FileIo.readBytes(file);
            // The bytes are read into memory before the file is overwritten with the empty ret, so
            // clearing the file loses nothing; ret is then filled from those bytes.
            FileIo.writeSerialized(file, ret);  // clear
            ret.deserialize(data);
        }
        return ret;
    }

    public void send() {
        // Sends one ON_REMOTE_X_DEAD broadcast per record in infoList, and takes no lock.
        for (XCrashInfo.Info info: infoList) {
            Intent intent = new Intent();
            intent.putExtra("CLIENT_PROCESS_NAME", info.clientProcessName);
            intent.putExtra("TIME", info.time);
            intent.putExtra("ERROR_STACK_TRACE", info.errorStackTrace);
            XEventBroadcaster.broadcast("ON_REMOTE_X_DEAD", intent);
        }
    }

    @Override
    protected void serialize(ByteArray byteArray) {
        byteArray.write(infoList.size());
        for (XCrashInfo.Info info : infoList) {
            byteArray.write(info.clientProcessName);
            byteArray.write(info.time);
            byteArray.write(info.errorStackTrace);
        }
    }

    @Override
    protected int version() {
        return 1;
    }
}
