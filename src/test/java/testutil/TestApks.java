package testutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

import loopback.LoopbackServer;

/**
 * Small APKs for tests: a manifest made into an APK by Debian's aapt, signed (v1) with a key that
 * keytool makes once.
 */
public final class TestApks {
    /**
     * Must equal the -storepass that keys hands to keytool.
     */
    private static final char[] PASSWORD = "password".toCharArray();
    private static KeyStore keyStore;

    /**
     * An APK of the package, with only a manifest; signed unless signed is false.
     */
    public static File build(File dir, String packageName, boolean signed) throws Exception {
        return build(dir, packageName, signed, "");
    }

    /**
     * An APK whose application holds the given manifest elements (activities, services ...).
     */
    public static File build(File dir, String packageName, boolean signed, String components) throws Exception {
        // Each package gets its own folder, so builds of several packages in one dir keep their
        // manifests apart.
        File manifest = new File(new File(dir, packageName), "AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        // packageName and components go in as they are, so they must already be valid XML.
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\"><application>" + components + "</application></manifest>").getBytes(StandardCharsets.UTF_8));
        File unsigned = new File(dir, packageName + ".unsigned.apk");
        // This needs aapt on the PATH and the framework APK at this path. A non-zero exit throws,
        // and -f overwrites an older output.
        run(dir, "aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath());
        if (!signed) {
            return unsigned;
        }
        File apk = new File(dir, packageName + ".apk");
        // Every signed APK shares the one cached key, made in the dir of the first call.
        JarSigner signer = new JarSigner.Builder((PrivateKey) keys(dir).getKey("test", PASSWORD),
                CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(certificate(dir))))
                .build();
        try (ZipFile in = new ZipFile(unsigned); OutputStream out = new FileOutputStream(apk)) {
            signer.sign(in, out);
        }
        return apk;
    }

    /**
     * An APK of the package at dir/name: the unsigned one of build with the entries added.
     */
    public static File build(File dir, String packageName, String name, Object... entries) throws Exception {
        List<Object> all = new ArrayList<>();
        // The base entries are read back as name and bytes pairs, so all are rewritten stored. An
        // added entry with a name the base already has, such as AndroidManifest.xml, makes
        // ZipOutputStream throw.
        try (ZipFile in = new ZipFile(build(dir, packageName, false))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                all.add(entry.getName());
                all.add(LoopbackServer.readAll(in.getInputStream(entry)));
            }
        }
        all.addAll(Arrays.asList(entries));
        File out = new File(dir, name);
        try (OutputStream stream = new FileOutputStream(out)) {
            zip(stream, all.toArray());
        }
        return out;
    }

    /**
     * Stored (uncompressed) zip entries, given as name, content (text or bytes), name, content...
     */
    public static void zip(OutputStream out, Object... entries) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        // Entries must come in pairs. An odd count throws ArrayIndexOutOfBounds, and content other
        // than String or byte[] throws ClassCastException.
        for (int i = 0; i < entries.length; i += 2) {
            byte[] data = entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8) : (byte[]) entries[i + 1];
            ZipEntry entry = new ZipEntry((String) entries[i]);
            CRC32 crc = new CRC32();
            crc.update(data);
            // A stored entry needs its size and CRC set before putNextEntry, or ZipOutputStream
            // throws.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(data);
        }
        // finish writes the central directory but leaves the caller's stream open for the caller
        // to close.
        zip.finish();
    }

    /**
     * The certificate the APKs are signed with.
     */
    public static X509Certificate certificate(File dir) throws Exception {
        return (X509Certificate) keys(dir).getCertificate("test");
    }

    /**
     * keytool runs once per process, and later dirs are ignored. A test.p12 already holding the
     * alias from an earlier run makes keytool fail.
     */
    private static synchronized KeyStore keys(File dir) throws Exception {
        if (keyStore == null) {
            File file = new File(dir, "test.p12");
            run(dir, "keytool", "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass",
                    "password", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test");
            keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(file)) {
                keyStore.load(in, PASSWORD);
            }
        }
        return keyStore;
    }

    private static void run(File dir, String... command) throws Exception {
        // The tools' output goes to the test log, and waitFor blocks until they exit.
        Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed");
        }
    }
}
