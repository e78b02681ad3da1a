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
 * 把平台码写入下载的 APK：作为一个 ID-值 对放进 APK 签名块（位于中央目录之前，v2/v3 签名不覆盖它，
 * 没有签名块时新建一个），同一 ID 的旧值被替换，其它 ID-值 对保留，中央目录偏移随之更新。
 * <p>
 * 签名块格式：u64 size, 若干 (u64 length, u32 id, value), u64 size, "APK Sig Block 42"；
 * 所有整数为小端序，size 不含开头的 8 字节。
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
     * @return 写入成功时为 true；code 为 null 或文件不是 zip 时不改动文件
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
     * End of central directory 的位置：从文件尾向前找签名，并要求注释长度正好到文件尾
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
