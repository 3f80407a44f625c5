package core.meta.metaapp.clvoc;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.SparseArray;

import bridge.core.XEventBroadcaster;

import com.tencent.ados.FileUtils2;
import com.tencent.ados.PackageInfoParcel;
import com.tencent.ados.PluginFiles;
import com.tencent.ados.SignatureCreator;
import com.tencent.ados.VPackageCreator;

import core.meta.metaapp.clvoc.client.MPackageManager;
import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.clvoc.client.ServiceManager;
import core.meta.metaapp.clvoc.server.extension.IPackageService;
import core.meta.metaapp.clvoc.server.extension.PackageService;
import core.meta.metaapp.clvoc.server.item.PackagePersistenceLayer;
import core.meta.metaapp.clvoc.server.override.MAppManagerService;
import core.meta.metaapp.common.utils.ErrorCollector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import meta.core.client.ipc.IpcServiceLookup;
import meta.core.os.AppDirs;
import meta.core.server.pm.PackageSetting;
import meta.core.server.pm.PackageSettingsRegistry;
import meta.core.server.pm.PackageUserState;
import meta.core.server.pm.parser.VPackage;
import testutil.TestApks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each test starts with an empty in-memory registry and no recorded events. Saved files under
 * AppDirs are not cleared here, so a test that reads them first writes its own.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageRegistryTest {
    private static final String ONE = "com.example.one";
    private static final String TWO = "com.example.two";
    /**
     * These are the signatures a caller offers. The registry must keep the APK's own certificate
     * instead (see own()).
     */
    private static final Signature[] GIVEN = {new Signature("0a0b0c")};
    /**
     * This is static because XEventBroadcaster calls the static event method by reflection, so no
     * test instance is at hand.
     */
    private static final List<String> events = new ArrayList<>();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This must stay public static with (String, Intent), or the getMethod lookup in start fails.
     * A recorded entry reads as the action, a space, then the intent data, for example "...
     * package:com.example.one".
     */
    public static void event(String action, Intent intent) {
        events.add(action + " " + intent.getData());
    }

    @Before
    public void start() throws Exception {
        // The registry map is static, so entries from an earlier test would remain without this.
        PackageSettingsRegistry.packages.clear();
        events.clear();
        // The broadcaster is set before startup, so events raised during startup are recorded too.
        XEventBroadcaster.setImpl(PackageRegistryTest.class.getMethod("event", String.class, Intent.class));
        MetaCore.get().startup(RuntimeEnvironment.getApplication());
    }

    private boolean accept(String packageName) throws Exception {
        return ServiceManager.INSTALL_SERVICE.get().accept(packageName, GIVEN);
    }

    /**
     * Builds a signed APK and copies it to the plugin's base APK path. If the copy fails, the test
     * stops here rather than at a confusing assertion later.
     */
    private void place(String packageName) throws Exception {
        File apk = TestApks.build(tmp.getRoot(), packageName, true);
        assertTrue(FileUtils2.copyFile(apk, PluginFiles.baseApk(packageName)));
    }

    /**
     * The signatures of the placed APKs, which the caller's GIVEN must not replace.
     */
    private Signature[] own() throws Exception {
        return new Signature[]{new Signature(TestApks.certificate(tmp.getRoot()).getEncoded())};
    }

    /**
     * Only the in-memory map is dropped. The files stay, so the start reads back what the last run
     * saved.
     */
    private static void restart() {
        PackageSettingsRegistry.packages.clear();
        MAppManagerService.start();
    }

    private static List<String> savedNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (PackageSetting setting : saved()) {
            names.add(setting.packageName);
        }
        return names;
    }

    /**
     * The file holds an int version, which must be 5, then an int count, then that many version-5
     * records. A count of 0 gives an empty list.
     */
    private static List<PackageSetting> saved() throws Exception {
        byte[] data = Files.readAllBytes(new File(AppDirs.getBaseDir(), "system/packages.ini").toPath());
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        assertEquals(5, parcel.readInt());
        List<PackageSetting> settings = new ArrayList<>();
        for (int count = parcel.readInt(); count > 0; count--) {
            settings.add(new PackageSetting(5, parcel));
        }
        return settings;
    }

    @Test
    public void registersAnApkPlacedInItsDirectory() throws Exception {
        place(ONE);

        assertTrue(accept(ONE));

        // The stored signatures come from the APK, not from GIVEN.
        assertArrayEquals(own(), PackageSettingsRegistry.packages.get(ONE).mSignatures);
        assertEquals(Collections.singletonList(ONE), savedNames());
        // There is exactly one event, so a second broadcast for the same install fails here.
        assertEquals(Collections.singletonList(Intent.ACTION_PACKAGE_ADDED + " package:" + ONE), events);
    }

    @Test
    public void turnsAnApkIntoAPackageWithItsCertificates() throws Exception {
        File apk = TestApks.build(tmp.getRoot(), ONE, true);

        VPackage pkg = VPackageCreator.create(apk);
        Signature[] signatures = SignatureCreator.create(apk);

        assertEquals(ONE, pkg.packageName);
        assertArrayEquals(new Signature[]{new Signature(TestApks.certificate(tmp.getRoot()).getEncoded())}, signatures);
        File broken = tmp.newFile("broken.apk");
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        ErrorCollector errors = new ErrorCollector("test");
        // Three bytes are not a zip. The parse returns null and records two errors rather than
        // throwing.
        assertNull(VPackageCreator.create(broken, () -> false, errors));
        assertEquals(2, ((Map<?, ?>) ReflectionHelpers.getField(errors, "errors")).size());
        // The false flag builds an unsigned APK, which yields no signatures.
        assertNull(SignatureCreator.create(TestApks.build(tmp.getRoot(), TWO, false)));
        // A CERT.RSA entry holding text that is not DER also yields null.
        assertNull(SignatureCreator.create(TestApks.build(tmp.getRoot(), TWO, "junk.apk", "META-INF/CERT.RSA", "junk")));
    }

    /**
     * A DER element: the tag, the length in three bytes (long form), then the parts.
     */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        // The length always takes the three-byte long form, even when short. For example der(6,
        // {1}) gives 06 83 00 00 01 01, and der(0x31) gives 31 83 00 00 00. Lengths above
        // 16,777,215 would lose their high bits.
        out.write(new byte[]{(byte) tag, (byte) 0x83, (byte) (length >> 16), (byte) (length >> 8), (byte) length}, 0, 5);
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Test
    public void aLargeCompressedCertificateIsReadWhole() throws Exception {
        // Fixed seed, so the bytes, and any failure, repeat from run to run.
        byte[] content = new byte[100000];
        new Random(1).nextBytes(content);
        // The certificate is 100,000 + 5 = 100,005 bytes.
        byte[] cert = der(0x30, content);
        File apk = tmp.newFile("big.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/CERT.RSA"));
            // The entry is a PKCS#7 SignedData: content type, [0], then a sequence of version,
            // digest set, content info and [0] certificates holding cert. The entry is deflated by
            // default.
            zip.write(der(0x30, der(6, new byte[]{1}), der(0xA0, der(0x30, der(2, new byte[]{1}), der(0x31), der(0x30), der(0xA0, cert)))));
        }
        // All 100,005 bytes must come back, so a reader that stops after a partial read of the
        // inflated stream fails.
        assertArrayEquals(cert, SignatureCreator.create(apk)[0].toByteArray());
    }

    @Test
    public void loadsTheSavedRegistryLazilyAfterARestart() throws Exception {
        place(ONE);
        place(TWO);
        accept(ONE);
        accept(TWO);

        restart();
        // Gone after the restart: were the packages loaded at the start, TWO would still be there.
        new File(AppDirs.getAppDir(TWO), "package.ini").delete();

        assertTrue(PackagePersistenceLayer.isReady());
        // keySet is checked before any lookup of TWO. It still lists both names in saved order,
        // because the list comes from the registry file.
        assertEquals(Arrays.asList(ONE, TWO), new ArrayList<>(PackageSettingsRegistry.packages.keySet()));
        assertArrayEquals(own(), PackageSettingsRegistry.packages.get(ONE).mSignatures);
        // TWO's own record is missing, so the lazy load finds nothing. After that, TWO is absent
        // for containsKey as well.
        assertNull(PackageSettingsRegistry.packages.get(TWO));
        assertFalse(PackageSettingsRegistry.packages.containsKey(TWO));
    }

    @Test
    public void savesTheNewRecordOfAPackageReinstalledWhilePending() throws Exception {
        place(ONE);
        accept(ONE);
        long first = saved().get(0).firstInstallTime;
        restart();
        // Times have millisecond resolution. Waiting for the clock to move makes the reinstall's
        // firstInstallTime differ from the first one.
        while (System.currentTimeMillis() == first) {
            Thread.yield();
        }

        // After a restart, ONE is still pending, so this reinstall replaces a record that was
        // never loaded.
        assertTrue(accept(ONE));
        restart();

        // After the second restart, the record is still only pending. It must be the new one, and
        // the file must hold the same time.
        long read = PackageSettingsRegistry.pendingPackages.getSettings().iterator().next().firstInstallTime;
        assertTrue(read > first);
        assertEquals(read, saved().get(0).firstInstallTime);
    }

    /**
     * A binder of another process: calls go through Parcels, and it can die.
     */
    private static class Remote extends Binder {
        boolean dead;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This is what a call on the binder of a dead process throws.
            if (dead) {
                throw new DeadObjectException();
            }
            return PackageService.getInstance().transact(code, data, reply, flags);
        }
    }

    @Test
    public void asksThePackageServiceThroughTheBinderAgainWhenItDied() throws Exception {
        place(ONE);
        accept(ONE);
        Remote first = new Remote();
        IpcServiceLookup.addService(IPackageService.class.getName(), first);
        // Drops the cached proxy, so the next call looks up the binder just added.
        ServiceManager.PACKAGE_SERVICE.reset();

        assertEquals(Collections.singletonList(ONE), MPackageManager.get().getInstalledPackageNames());
        // The old binder now fails. getVPackage must look the service up again and reach the new
        // Remote.
        first.dead = true;
        IpcServiceLookup.addService(IPackageService.class.getName(), new Remote());
        VPackage pkg = MPackageManager.get().getVPackage(ONE);

        assertEquals(ONE, pkg.packageName);
        assertArrayEquals(own(), pkg.mSignatures);
        // An unknown package comes back as null across the Parcel, not as an error.
        assertNull(MPackageManager.get().getVPackage(TWO));
        // Drops the proxy to this test's binder, so no later test uses it.
        ServiceManager.PACKAGE_SERVICE.reset();
    }

    @Test
    public void readsAnOlderPackageRecord() {
        Parcel parcel = Parcel.obtain();
        SparseArray<PackageUserState> states = new SparseArray<>();
        states.put(0, new PackageUserState(true, false, true));
        // An old record is name, APK path, lib path, a flag byte, versionCode, user states, then a
        // byte.
        for (String name : new String[]{ONE, TWO}) {
            parcel.writeString(name);
            parcel.writeString("/apk");
            parcel.writeString("/lib");
            parcel.writeByte((byte) 1);
            parcel.writeInt(7);
            parcel.writeSparseArray(states);
            parcel.writeByte((byte) 0);
        }
        // This follows TWO's record. Only a version-4 read takes it as flags.
        parcel.writeInt(9);
        parcel.setDataPosition(0);
        PackageInfoParcel record = new PackageInfoParcel();

        // A version-3 read stops right after the trailing byte, leaving flags 0 and the position
        // at TWO.
        record.readFromParcel(parcel, 3);
        assertEquals(ONE, record.packageName);
        assertEquals(7, record.versionCode);
        assertTrue(record.hasFlag && record.userStates.get(0).installed);
        assertEquals(0, record.flags);
        record.readFromParcel(parcel, 4);
        assertEquals(TWO, record.packageName);
        assertEquals(9, record.flags);
    }

    @Test
    public void refusesWhatItCanNotRegisterAndReadsOnlyItsOwnVersion() throws Exception {
        assertFalse(accept(ONE));
        assertTrue(PackageSettingsRegistry.packages.isEmpty());

        // The layout is a count of 2, then one record named "android" and one named TWO.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(2);
        for (String name : new String[]{"android", TWO}) {
            PackageSetting setting = new PackageSetting();
            setting.packageName = name;
            setting.writeToParcel(parcel, 0);
        }
        PackagePersistenceLayer layer = new PackagePersistenceLayer(MAppManagerService.get());
        parcel.setDataPosition(0);
        // Only version 5 is read. Version 4 loads nothing.
        layer.readData(parcel, 4);
        assertTrue(PackageSettingsRegistry.packages.isEmpty());
        // The read above may have moved the position, so it is set back first.
        parcel.setDataPosition(0);
        // The "android" record is skipped; only TWO is kept.
        layer.readData(parcel, 5);
        assertEquals(Collections.singleton(TWO), PackageSettingsRegistry.packages.keySet());
    }

    @Test
    public void keepsAPackagesAppIdAndGivesANewOneTheNextFree() throws Exception {
        place(ONE);
        place(TWO);
        accept(ONE);
        accept(TWO);
        restart();
        VPackage three = new VPackage();
        three.packageName = "com.example.three";
        VPackage one = new VPackage();
        one.packageName = ONE;

        // App ids start at 10000 in install order. ONE keeps 10000 after the restart and TWO has
        // 10001, so a new package gets 10002.
        assertEquals(10000, MAppManagerService.get().getAppId(one));
        assertEquals(10002, MAppManagerService.get().getAppId(three));
        MAppManagerService.get().uninstallPackage(ONE);
        // The earlier call did not hold 10002 for three. Once ONE's 10000 is free, it is the
        // lowest free id.
        assertEquals(10000, MAppManagerService.get().getAppId(three));
        assertEquals(Collections.singletonList(TWO), savedNames());
    }
}
