package core.meta.metaapp.common;

import android.content.Intent;
import android.os.Parcel;

import bridge.core.KibanaHelper;
import bridge.core.XEventBroadcaster;

import com.tencent.ados.FileIo;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.common.serialize.base.BytesSer;
import core.meta.metaapp.common.serialize.base.ParcelableFile;
import core.meta.metaapp.common.serialize.item.AppInfo;
import core.meta.metaapp.common.serialize.item.ByteArray;
import core.meta.metaapp.common.serialize.item.Result;
import core.meta.metaapp.common.serialize.item.XCrashInfo;
import core.meta.metaapp.common.utils.ErrorCollector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SerializeTest {
    /**
     * Host calls can arrive on other threads, so they are queued and read with timeouts.
     */
    static final BlockingQueue<Object[]> HOST = new LinkedBlockingQueue<>();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static void hostUpload(String event, Map<String, Object> extra) {
        // The map is copied, so later changes made by the caller don't alter what was recorded.
        HOST.add(new Object[]{event, new java.util.HashMap<>(extra)});
    }

    public static void hostBroadcast(String action, Intent intent) {
        HOST.add(new Object[]{action, intent});
    }

    @Before
    public void start() throws Exception {
        MetaCore.get().startup(RuntimeEnvironment.getApplication());
        // The host hooks are found with getMethod, which sees only public methods, so these
        // handlers must stay public static and keep these exact signatures.
        KibanaHelper.setImpl(getClass().getMethod("hostUpload", String.class, Map.class));
        XEventBroadcaster.setImpl(getClass().getMethod("hostBroadcast", String.class, Intent.class));
        // Cleared after startup, so calls left over from startup or from earlier tests are not
        // counted.
        HOST.clear();
    }

    static class S extends BytesSer {
        int number;
        String text;
        long big;
        /**
         * The version can be changed so that one test can produce a record of another version.
         */
        int ver = 3;

        @Override
        protected void serialize(ByteArray out) {
            out.write(number);
            out.write(text);
            out.write(big);
        }

        @Override
        protected void deserialize(ByteArray in) {
            number = in.readInt();
            text = in.readString();
            big = in.readLong();
        }

        @Override
        protected int version() {
            return ver;
        }
    }

    @Test
    public void versionedRecordSavesAndLoadsThroughAFile() {
        S s = new S();
        s.number = 7;
        s.text = "hi";
        s.big = -2;
        // %062x pads the output to the record's 31 bytes, because BigInteger drops leading zero
        // bytes. All values are little-endian: 0x1f is 31, then version 3, then 7, then the length
        // 2 and "hi", then -2 as eight bytes.
        assertEquals("1f0000000100000053030000000700000002000000" + "6869feffffffffffffff",
                String.format("%062x", new BigInteger(1, s.serialize())));

        File file = new File(tmp.getRoot(), "deep/s.bin");
        // The missing "deep" folder is created by the write.
        assertTrue(FileIo.writeSerialized(file, s));
        S back = FileIo.readSerialized(file, new S());
        assertEquals(7, back.number);
        assertEquals("hi", back.text);
        assertEquals(-2, back.big);
    }

    @Test
    public void recordOfAnotherVersionOrNoBytesIsRejected() {
        S old = new S();
        old.number = 5;
        old.ver = 2;
        S current = new S();
        current.number = 9;
        // A record written with another version is refused and leaves the target's fields
        // unchanged.
        assertFalse(current.deserialize(old.serialize()));
        assertEquals(9, current.number);
        assertFalse(current.deserialize(new byte[0]));
        assertNull(FileIo.readSerialized(new File(tmp.getRoot(), "missing"), new S()));
    }

    @Test
    public void crashJournalKeepsEntriesUntilDrainedAndSendsThemToTheHost() throws Exception {
        // The journal is a shared singleton, so it is emptied first to keep entries from earlier
        // tests out of the counts.
        XCrashInfo.instance.getAllAndClear();
        XCrashInfo.instance.add("app:p1", new IllegalStateException("boom"));
        XCrashInfo.instance.add("app:p2", new RuntimeException("bang"));

        // Draining returns the entries in the order they were added and leaves the journal empty.
        XCrashInfo drained = XCrashInfo.instance.getAllAndClear();
        assertEquals(2, drained.infoList.size());
        assertEquals("app:p1", drained.infoList.get(0).clientProcessName);
        assertTrue(drained.infoList.get(1).errorStackTrace.contains("bang"));
        assertEquals(0, XCrashInfo.instance.getAllAndClear().infoList.size());

        drained.send();
        // Sending reaches the broadcaster, possibly on another thread. The event names the first
        // entry's process.
        Object[] event = HOST.poll(5, TimeUnit.SECONDS);
        assertEquals("ON_REMOTE_X_DEAD", event[0]);
        assertEquals("app:p1", ((Intent) event[1]).getStringExtra("CLIENT_PROCESS_NAME"));
    }

    public static class Saved extends ParcelableFile {
        String name;
        int count;

        @Override
        public void readFromParcel(Parcel in) {
            name = in.readString();
            count = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeInt(count);
        }
    }

    @Test
    public void parcelableSavesToAFileAndLoadsBack() {
        Saved saved = new Saved();
        saved.name = "config";
        saved.count = 42;
        File file = new File(tmp.getRoot(), "a/config.pcl");
        saved.save(file);

        Saved loaded = new Saved();
        loaded.load(file);
        assertEquals("config", loaded.name);
        assertEquals(42, loaded.count);
    }

    @Test
    public void resultFlagsCrossAParcel() {
        Result result = new Result("install");
        // A new result counts as SUCCESS until a flag is added, and it returns to SUCCESS once its
        // last flag is removed.
        assertTrue(result.is(Result.SUCCESS));
        result.add(Result.FILE_NOT_EXIST, "no base.apk", new RuntimeException("io"));
        assertTrue(result.is(Result.FILE_NOT_EXIST));
        assertFalse(result.is(Result.FILE_SIZE_ZERO));
        assertFalse(result.is(Result.SUCCESS));

        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // The parcel has to be rewound before reading, or reading would start at the end of the
        // written data.
        parcel.setDataPosition(0);
        Result back = Result.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("install", back.tag());
        assertTrue(back.is(Result.FILE_NOT_EXIST));
        assertTrue(back.description().contains("no base.apk"));
        assertTrue(back.description().contains("java.lang.RuntimeException: io"));

        assertTrue(back.remove(Result.FILE_NOT_EXIST).is(Result.SUCCESS));
    }

    @Test
    public void aDownloadMismatchIsNotADecompressionFailure() {
        Result result = new Result("download").add(Result.FILE_DOWNLOADED_NOT_MATCH);
        // The two flags must not overlap, so a checksum mismatch is never reported as a 7z
        // failure.
        assertFalse(result.is(Result.UN7ZIP_FAILED));
        assertTrue(result.is(Result.FILE_DOWNLOADED_NOT_MATCH));
    }

    @Test
    public void errorCollectorUploadsEachDistinctErrorThroughTheHost() throws Exception {
        ErrorCollector errors = new ErrorCollector("install_error");
        errors.add(Result.EXCEPTION);
        errors.addError(SerializeTest.class, "dex", "oat failed");
        errors.addError(SerializeTest.class, "dex", "oat failed");
        errors.putParam("pkg", "a.b");
        errors.report();

        Object[] upload = HOST.poll(5, TimeUnit.SECONDS);
        assertNotNull(upload);
        assertEquals("install_error", upload[0]);
        Map<?, ?> params = (Map<?, ?>) upload[1];
        // The same error added twice gives an error_count of 2.
        assertEquals(2, params.get("error_count"));
        assertEquals("dex", params.get("error_method"));
        assertEquals("a.b", params.get("pkg"));
        // A report sends exactly one upload; this waits to be sure no second one follows.
        assertNull(HOST.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void errorCollectorStaysQuietOnSuccessOrInterrupt() throws Exception {
        ErrorCollector success = new ErrorCollector("quiet");
        success.addError(SerializeTest.class, "m");
        success.report();
        ErrorCollector interrupted = new ErrorCollector("quiet");
        interrupted.add(Result.INTERRUPTED);
        interrupted.addError(SerializeTest.class, "m");
        interrupted.report();
        ErrorCollector noErrors = new ErrorCollector("quiet");
        noErrors.add(Result.EXCEPTION);
        noErrors.report();
        assertNull(HOST.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void appInfoCrossesAParcel() {
        AppInfo info = new AppInfo();
        info.packageName = "com.game";
        info.name = "Game";
        info.apkUrl = "http://h/a.apk";
        info.averageRating = 4.5;
        info.only64Bit = true;
        info.apkSize = 1234;
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AppInfo back = AppInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("com.game", back.packageName);
        assertEquals("Game", back.name.toString());
        assertEquals(4.5, back.averageRating, 0);
        assertTrue(back.only64Bit);
        assertEquals(1234, back.apkSize);
        // needToDownloadSize is never set here and reads back as -1.
        assertEquals(-1, back.needToDownloadSize);
    }
}
