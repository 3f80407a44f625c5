package testutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

/**
 * Small APKs for tests: a manifest made into an APK by Debian's aapt, signed (v1) with a key that
 * keytool makes once.
 */
public final class TestApks {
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
        File manifest = new File(new File(dir, packageName), "AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\"><application>" + components + "</application></manifest>").getBytes(StandardCharsets.UTF_8));
        File unsigned = new File(dir, packageName + ".unsigned.apk");
        run(dir, "aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath());
        if (!signed) {
            return unsigned;
        }
        File apk = new File(dir, packageName + ".apk");
        JarSigner signer = new JarSigner.Builder((PrivateKey) keys(dir).getKey("test", PASSWORD),
                CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(certificate(dir))))
                .build();
        try (ZipFile in = new ZipFile(unsigned); OutputStream out = new FileOutputStream(apk)) {
            signer.sign(in, out);
        }
        return apk;
    }

    /**
     * The certificate the APKs are signed with.
     */
    public static X509Certificate certificate(File dir) throws Exception {
        return (X509Certificate) keys(dir).getCertificate("test");
    }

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
        Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed");
        }
    }
}
