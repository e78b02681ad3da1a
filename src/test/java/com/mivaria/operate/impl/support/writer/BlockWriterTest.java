package com.mivaria.operate.impl.support.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlockWriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesCodeBeforeCentralDirectoryAndReplacesIt() throws Exception {
        File apk = folder.newFile("app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }

        assertTrue(BlockWriter.write(apk, "first-code"));
        assertTrue(BlockWriter.write(apk, "p42"));

        // The zip still opens through its central directory.
        try (ZipFile zip = new ZipFile(apk); InputStream in = zip.getInputStream(zip.getEntry("classes.dex"))) {
            assertEquals("dex", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The signing block ends right before the central directory and holds only the last code.
        byte[] bytes = Files.readAllBytes(apk.toPath());
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int cdOffset = buffer.getInt(bytes.length - 22 + 16);
        assertEquals("APK Sig Block 42", new String(bytes, cdOffset - 16, 16, StandardCharsets.US_ASCII));
        long size = buffer.getLong(cdOffset - 24);
        int start = (int) (cdOffset - size - 8);
        assertEquals(size, buffer.getLong(start));
        assertEquals(3 + 4, buffer.getLong(start + 8));
        assertEquals(BlockWriter.PLATFORM_CODE_ID, buffer.getInt(start + 16));
        assertEquals("p42", new String(bytes, start + 20, 3, StandardCharsets.UTF_8));
        assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).contains("first-code"));
    }

    @Test
    public void leavesNonZipUntouched() throws Exception {
        File file = folder.newFile("broken.apk");
        Files.write(file.toPath(), "not a zip at all, just text".getBytes(StandardCharsets.UTF_8));
        assertFalse(BlockWriter.write(file, "p42"));
        assertEquals("not a zip at all, just text", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
