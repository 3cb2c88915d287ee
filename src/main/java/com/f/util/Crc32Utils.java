/*
 * Computes CRC-32 checksums of a byte range, a whole array, or a file streamed in 64 KiB chunks.
 * Each result is the unsigned 32-bit checksum held in a long.
 */
package com.f.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public final class Crc32Utils {

    /**
     * offset and length must lie within b, or CRC32.update throws.
     */
    public static long crc32(byte[] b, int offset, int length) {
        CRC32 crc32 = new CRC32();
        crc32.update(b, offset, length);
        return crc32.getValue();
    }

    public static long crc32(byte[] data) {
        return Crc32Utils.crc32(data, 0, data.length);
    }

    public static long crc32OfFile(File file) throws IOException {
        FileInputStream is = new FileInputStream(file);
        byte[] buffer = new byte[64 * 1024];
        CRC32 crc32 = new CRC32();
        try {
            while (true) {
                // A read may fill only part of the buffer, so only the first len bytes are added.
                int len = is.read(buffer);
                if (len == -1) {
                    break;
                }
                crc32.update(buffer, 0, len);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // The error is rethrown after printing, and the finally block closes the stream on
            // both paths.
            throw e;
        } finally {
            is.close();
        }
        return crc32.getValue();
    }
}
