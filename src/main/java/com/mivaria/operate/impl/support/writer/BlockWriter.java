package com.mivaria.operate.impl.support.writer;

import com.mivaria.operate.support.AlLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes the platform code into the downloaded APK, as an ID-value pair in the APK signing block
 * (before the central directory, which v2/v3 signatures do not cover there; a block is created
 * when there is none). An old value of the same ID is replaced, other pairs stay, and the central
 * directory offset follows.
 * <p>
 * The signing block: u64 size, pairs (u64 length, u32 id, value), u64 size, "APK Sig Block 42";
 * every integer is little-endian, and size leaves out the first 8 bytes.
 */
public final class BlockWriter {
    /**
     * 平台码在签名块中的 ID
     */
    public static final int PLATFORM_CODE_ID = 0x706c6174;

    private static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);
    private static final int EOCD_SIZE = 22;
    private static final int EOCD_SIGNATURE = 0x06054b50;

    private BlockWriter() {
    }

    /**
     * @return true when written; with code null or a file that is no zip the file stays as it is
     */
    public static boolean write(File apk, String code) {
        if (code == null) {
            return false;
        }
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            long eocd = findEocd(file);
            if (eocd < 0) {
                AlLog.e("not a zip file: %s", apk);
                return false;
            }
            long cdOffset = read(file, eocd, EOCD_SIZE).getInt(16) & 0xffffffffL;
            long blockStart = cdOffset;
            ByteArrayOutputStream pairs = new ByteArrayOutputStream();
            if (cdOffset >= 32) {
                ByteBuffer footer = read(file, cdOffset - 24, 24);
                if (Arrays.equals(Arrays.copyOfRange(footer.array(), 8, 24), MAGIC)) {
                    long size = footer.getLong(0);
                    blockStart = cdOffset - size - 8;
                    ByteBuffer old = read(file, blockStart + 8, (int) (size - 24));
                    while (old.remaining() >= 12) {
                        int length = (int) old.getLong();
                        byte[] pair = new byte[length];
                        old.get(pair);
                        if (ByteBuffer.wrap(pair).order(ByteOrder.LITTLE_ENDIAN).getInt() != PLATFORM_CODE_ID) {
                            pairs.write(le(8).putLong(length).array());
                            pairs.write(pair);
                        }
                    }
                }
            }
            byte[] value = code.getBytes(StandardCharsets.UTF_8);
            pairs.write(le(12).putLong(value.length + 4).putInt(PLATFORM_CODE_ID).array());
            pairs.write(value);

            long size = pairs.size() + 24;
            ByteBuffer block = le((int) size + 8).putLong(size).put(pairs.toByteArray()).putLong(size).put(MAGIC);
            ByteBuffer tail = read(file, cdOffset, (int) (file.length() - cdOffset));
            tail.putInt((int) (eocd - cdOffset) + 16, (int) (blockStart + block.capacity()));

            file.seek(blockStart);
            file.write(block.array());
            file.write(tail.array());
            file.setLength(file.getFilePointer());
            return true;
        } catch (IOException | RuntimeException e) {
            AlLog.e(e, "write block exception: %s", e.getMessage());
            return false;
        }
    }

    /**
     * The position of the end of central directory: its signature searched back from the file's
     * end, with a comment length that reaches the end exactly
     */
    private static long findEocd(RandomAccessFile file) throws IOException {
        long length = file.length();
        if (length < EOCD_SIZE) {
            return -1;
        }
        int scan = (int) Math.min(length, EOCD_SIZE + 0xffff);
        ByteBuffer buffer = read(file, length - scan, scan);
        for (int i = scan - EOCD_SIZE; i >= 0; i--) {
            if (buffer.getInt(i) == EOCD_SIGNATURE
                    && (buffer.getShort(i + 20) & 0xffff) == scan - i - EOCD_SIZE) {
                return length - scan + i;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer le(int capacity) {
        return ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
    }
}
