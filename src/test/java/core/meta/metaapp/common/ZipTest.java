package core.meta.metaapp.common;

import com.tencent.ados.FileIo;

import core.meta.metaapp.common.serialize.item.ZipInfo;
import core.meta.metaapp.common.utils.LittleEndianCodec;
import core.meta.metaapp.common.zip.ZipDownloader;
import core.meta.metaapp.common.zip.ZipLocalFile;
import core.meta.metaapp.common.zip.ZipRebuilder;

import loopback.LoopbackServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A zip of deflated text entries, given as name, text, name, text...; its parent dirs are made.
     */
    public static File zip(File file, String... nameAndText) throws Exception {
        // Names and texts come in pairs; an odd count throws at nameAndText[i + 1].
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                out.putNextEntry(new ZipEntry(nameAndText[i]));
                out.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    static String read(ZipFile zip, String name) throws Exception {
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
            return new String(LoopbackServer.readAll(in), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void entriesAreListedWithTheirByteRangesAndCached() throws Exception {
        File dir = tmp.newFolder("pkg");
        File apk = zip(new File(dir, "base.apk"), "AndroidManifest.xml", "manifest", "classes.dex", "dex dex dex",
                "lib/arm64-v8a/libgame.so", "elf");
        ZipInfo info = new ZipInfo();
        // The directory is given, not the file, and base.apk is read from inside it.
        assertTrue(info.tryGetInfo(dir.getPath()));
        assertEquals(3, info.segments.size());

        byte[] bytes = FileIo.readBytes(apk);
        long previousEnd = 0;
        // Entries lie back to back from offset 0. Each one begins with the local header signature
        // 0x04034b50, and its name starts at byte 30, after the fixed part of the header.
        for (ZipLocalFile entry : info.segments) {
            assertEquals(previousEnd, entry.getStart());
            assertEquals(0x04034b50L, LittleEndianCodec.readUInt32(bytes, (int) entry.getStart()));
            assertEquals(entry.getName(), new String(bytes, (int) entry.getStart() + 30, entry.getName().length(),
                    StandardCharsets.UTF_8));
            previousEnd = entry.getEnd();
        }
        assertEquals("classes.dex", info.segments.get(1).getName());

        // Once zip_inf exists, it answers in place of the apk, even after the apk has been
        // deleted.
        assertTrue(FileIo.writeSerialized(new File(dir, "zip_inf"), info));
        assertTrue(apk.delete());
        ZipInfo cached = new ZipInfo();
        assertTrue(cached.tryGetInfo(dir.getPath()));
        assertEquals(info.segments.get(2).getEnd(), cached.segments.get(2).getEnd());
        assertEquals("lib/arm64-v8a/libgame.so", cached.segments.get(2).getName());
    }

    @Test
    public void aSmallerZipIsRebuiltFromChosenEntries() throws Exception {
        File src = zip(tmp.newFile("src.zip"), "a.txt", "alpha", "b.txt", "bravo", "c.txt", "charlie");
        File dst = new File(tmp.getRoot(), "dst.zip");
        assertTrue(ZipRebuilder.rebuildZip(src, new HashSet<>(Arrays.asList("a.txt", "c.txt")), dst));
        try (ZipFile rebuilt = new ZipFile(dst)) {
            assertEquals(2, rebuilt.size());
            assertNull(rebuilt.getEntry("b.txt"));
            assertEquals("charlie", read(rebuilt, "c.txt"));
            assertEquals("alpha", read(rebuilt, "a.txt"));
        }
    }

    @Test
    public void extractionKeepsEntriesInsideTheTargetDir() throws Exception {
        File good = zip(tmp.newFile("good.zip"), "x/y.txt", "why");
        File out = tmp.newFolder("out");
        // Nested names create their subfolders under the target.
        assertTrue(ZipRebuilder.extractAll(good, out));
        assertEquals("why", new String(FileIo.readBytes(new File(out, "x/y.txt")), StandardCharsets.UTF_8));

        File evil = zip(tmp.newFile("evil.zip"), "../escaped.txt", "no");
        // An entry that climbs out with "../" makes the whole extraction fail, and nothing is
        // written outside the target.
        assertFalse(ZipRebuilder.extractAll(evil, out));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void onlyChosenEntriesOfARemoteZipAreFetched() throws Exception {
        File served = tmp.newFolder("served");
        File remote = new File(served, "game.apk");
        // Seeded random bytes barely compress, so skip.bin stays about 12 KB, a size that skipping
        // it would clearly show.
        byte[] noise = new byte[12000];
        new java.util.Random(7).nextBytes(noise);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(remote))) {
            out.putNextEntry(new ZipEntry("skip.bin"));
            out.write(noise);
            out.putNextEntry(new ZipEntry("keep.txt"));
            out.write("kept bytes".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        File cache = new File(tmp.getRoot(), "cache/game.apk");
        try (LoopbackServer server = new LoopbackServer(served)) {
            assertTrue(ZipDownloader.downloadLocalFiles(server.url("game.apk"), null, cache,
                    entry -> entry.getName().startsWith("keep")));
            // The first request carries no range. The second takes the last 4096 bytes, where the
            // central directory ends. The remaining two are all that is needed to fetch the chosen
            // entry.
            assertEquals(Arrays.asList("GET /game.apk",
                    "GET /game.apk bytes=" + (remote.length() - 4096) + "-" + (remote.length() - 1)),
                    server.requests.subList(0, 2));
            assertEquals(4, server.requests.size());
        }
        // The cache has the full remote length. Bytes 100 to 199 lie inside skip.bin's data, which
        // is never fetched and stays zero.
        assertEquals(remote.length(), cache.length());
        byte[] hole = new byte[100];
        try (RandomAccessFile raf = new RandomAccessFile(cache, "r")) {
            raf.seek(100);
            raf.readFully(hole);
        }
        assertArrayEquals(new byte[100], hole);
        try (ZipFile partial = new ZipFile(cache)) {
            assertEquals("kept bytes", read(partial, "keep.txt"));
        }
    }

    @Test
    public void unsignedReadsKeepTheHighBit() {
        // A set top bit reads as 2^31, not as a negative int.
        assertEquals(0x80000000L, LittleEndianCodec.readUInt32(new byte[]{0, 0, 0, (byte) 0x80}, 0));
        byte[] buf = new byte[4];
        assertTrue(LittleEndianCodec.writeUInt32(0xFFFFFFFFL, buf, 0));
        assertEquals(0xFFFFFFFFL, LittleEndianCodec.readUInt32(buf, 0));
        // A value wider than 32 bits is refused.
        assertFalse(LittleEndianCodec.writeUInt32(0x1FFFFFFFFL, buf, 0));
        assertEquals(Collections.emptyList(), ZipRebuilder.getRebuilds(new File(tmp.getRoot(), "none.zip")));
    }
}
