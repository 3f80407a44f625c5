package core.meta.metaapp.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import bridge.base.IntentConverter;
import bridge.core.XEventBroadcaster;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.common.constant.PlatformType;
import core.meta.metaapp.common.constant.ServerType;
import core.meta.metaapp.common.constant.StoragePaths;
import core.meta.metaapp.common.constant.UiMessages;
import core.meta.metaapp.common.utils.AndroidUtils;
import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.common.utils.DeviceInfo;
import core.meta.metaapp.common.utils.HashUtils;
import core.meta.metaapp.common.utils.StringConverter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test uses the Robolectric application with the core started on it.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        MetaCore.get().startup(app);
    }

    /**
     * Sets the host's SERVER_TYPE meta-data (none for null) and reads the server type anew.
     */
    public static int serverTypeFor(String value) {
        Context app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        if (value != null) {
            meta.putString("SERVER_TYPE", value);
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        // Setting this back to 0 makes get read the meta-data again instead of the last value.
        ReflectionHelpers.setStaticField(ServerType.class, "cachedType", 0);
        return ServerType.get();
    }

    @Test
    public void constantsComeFromTheManifestAndTheAppDir() {
        // "pretest" gets the same type as "test". With no meta-data, the type is 3.
        assertEquals(1, serverTypeFor("test"));
        assertEquals(2, serverTypeFor("pre-release"));
        assertEquals(1, serverTypeFor("pretest"));
        assertEquals(3, serverTypeFor(null));

        // Laid out once per process, under the data dir of the app that loaded it first.
        assertTrue(StoragePaths.DATA_PATH, StoragePaths.DATA_PATH.endsWith("/virtual/data"));
        // The streaming cache sits inside DATA_PATH.
        assertEquals(new File(StoragePaths.DATA_PATH, "streaming_cache").getAbsolutePath(), StoragePaths.STREAMING_CACHE_PATH);

        PlatformType.setCurrent(PlatformType.X);
        assertEquals("X", PlatformType.currentName());
        assertTrue(PlatformType.isCurrent(PlatformType.X));
        assertEquals("已取消。", UiMessages.ErrorMessages.getMessage(UiMessages.ErrorMessages.CANCELLED));
        assertNull(UiMessages.ErrorMessages.getMessage(99));
    }

    @Test
    public void abiChoiceFollowsTheDevicePriorityWithoutTouchingBuild() {
        String[] device = {"arm64-v8a", "armeabi-v7a", "armeabi"};
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", device);
        // The device order decides: armeabi-v7a ranks above armeabi, and x86 is not supported.
        String best = AndroidUtils.pickAbi(Arrays.asList("armeabi", "armeabi-v7a", "x86"));
        assertEquals("armeabi-v7a", best);
        // arm64-v8a is taken only when the process is 64-bit.
        assertEquals(android.os.Process.is64Bit() ? "arm64-v8a" : "armeabi-v7a",
                AndroidUtils.pickAbi(Arrays.asList("arm64-v8a", "armeabi-v7a")));
        // The device's array is left unchanged.
        assertArrayEquals(new String[]{"arm64-v8a", "armeabi-v7a", "armeabi"}, device);
        assertNull(AndroidUtils.pickAbi(Arrays.asList("x86", "mips")));
        assertNull(AndroidUtils.pickAbi(null));
    }

    @Test
    public void hashOfAFileRangeMatchesThoseBytes() throws Exception {
        byte[] bytes = new byte[40000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31);
        }
        File file = tmp.newFile("data.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        // 20,000 bytes from offset 100, the same bytes as the range 100 to 20,100 below, whose end
        // is exclusive.
        sha1.update(bytes, 100, 20000);
        StringBuilder hex = new StringBuilder();
        for (byte b : sha1.digest()) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), HashUtils.SHA1.digest(file, new ByteRange(100, 20100)));
        // A length of 1 << 20 (1,048,576) runs past the 40,000-byte file and hashes the whole
        // file.
        assertEquals(HashUtils.SHA1.digest(file), HashUtils.SHA1.digest(file, 0, 1 << 20));
        // A missing file gives null, not an exception.
        assertNull(HashUtils.MD5.digest(new File(tmp.getRoot(), "none"), 0, 1));
    }

    @Test
    public void stringsAreParsedIntoFieldTypes() throws Throwable {
        assertEquals(Integer.valueOf(5), StringConverter.convert("5", int.class));
        assertEquals(Long.valueOf(-9), StringConverter.convert("-9", Long.class));
        assertEquals(Boolean.TRUE, StringConverter.convert("Yes", boolean.class));
        assertEquals(Boolean.FALSE, StringConverter.convert("nope", boolean.class));
        assertEquals(2.5, (Double) StringConverter.convert("2.5", double.class), 0);
        // A null input yields the text "null".
        assertEquals("null", StringConverter.convert(null, String.class));
    }

    @Test
    public void deviceProbeListsPackagesAndReadsTheBattery() {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.game";
        game.versionName = "1.2";
        shadowOf(app.getPackageManager()).installPackage(game);
        // Each entry reads as name|version&.
        assertTrue(DeviceInfo.installedPackagesInfo(app).contains("com.game|1.2&"));

        // With no battery broadcast sent, the reading is -1.
        assertEquals(-1, DeviceInfo.getBatteryTemperature(app));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 315));
        assertEquals(315, DeviceInfo.getBatteryTemperature(app));
        assertTrue(DeviceInfo.isNumeric("2048"));
    }

    /**
     * The fields are package-private and one lives in the superclass. Both must cross the Intent.
     */
    public static class Base {
        int level = 1;
        String owner = "";
    }

    public static class Player extends Base {
        long score;
        boolean vip;
    }

    @Test
    public void intentCarriesFieldsBothWaysWithInheritedOnes() {
        Player player = new Player();
        player.level = 12;
        player.owner = "ann";
        player.score = 99;
        player.vip = true;
        Intent intent = IntentConverter.pack(player);
        // The extra overrides the packed score as text, and unpack parses it into the long field.
        intent.putExtra("score", "123");

        Player back = IntentConverter.unpack(intent, new Player());
        assertEquals(12, back.level);
        assertEquals("ann", back.owner);
        assertEquals(123, back.score);
        assertTrue(back.vip);
    }

    /**
     * The wait in the test covers a delivery made on another thread.
     */
    static final java.util.concurrent.BlockingQueue<String> EVENTS = new java.util.concurrent.LinkedBlockingQueue<>();

    public static void hostEvent(String action, Intent intent) {
        EVENTS.add(action + ":" + intent.getStringExtra("why"));
    }

    @Test
    public void eventsReachTheHostMethodOnceItIsSet() throws Exception {
        // With no host method set, this first event is dropped, not queued.
        XEventBroadcaster.setImpl(null);
        XEventBroadcaster.broadcast("ON_NET_ERROR", new Intent().putExtra("why", "before"));
        XEventBroadcaster.setImpl(getClass().getMethod("hostEvent", String.class, Intent.class));
        XEventBroadcaster.broadcast("ON_NET_ERROR", new Intent().putExtra("why", "offline"));
        assertEquals("ON_NET_ERROR:offline", EVENTS.poll(5, TimeUnit.SECONDS));
        // Only the event sent after setImpl arrives.
        assertNull(EVENTS.poll());
    }
}
