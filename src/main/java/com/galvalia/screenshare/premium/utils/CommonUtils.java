package com.galvalia.screenshare.premium.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Int framing for BtStreamTransit: ints travel as 4 bytes, most significant first.
 */
public class CommonUtils {

    public static byte[] intToByteArray(int value) {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    public static int byteArrayToInt(byte[] b) {
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    /**
     * Writes len bytes of buffer from offset to os, flushing afterwards when flush is set.
     */
    public static void writeBufferToStream(OutputStream os, byte[] buffer, int offset, int len, boolean flush)
            throws IOException {
        os.write(buffer, offset, len);
        if (flush) {
            os.flush();
        }
    }
}
