/*
 * Computes CRC-32C over a byte prefix, gives its 4 bytes little-endian for appending, and checks a
 * buffer whose last 4 bytes hold the CRC of the rest.
 */
package ca.soldator.util;

import java.util.Arrays;

/**
 * CRC-32C (Castagnoli), appended to data little-endian.
 */
public class CRC32C {
    private static int crc32c(byte[] data, int length) {
        int crc = ~0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // The CRC is computed bitwise, low bit first. -(crc & 1) is all ones only when the
                // low bit is set, so the polynomial is XORed in only then.
                crc = (crc >>> 1) ^ (0x82F63B78 & -(crc & 1));
            }
        }
        return ~crc;
    }

    private static byte[] bytes(int crc) {
        return new byte[] {(byte) crc, (byte) (crc >>> 8), (byte) (crc >>> 16), (byte) (crc >>> 24)};
    }

    /**
     * @param data bytes to check
     * @return the 4 CRC32C bytes of data
     */
    public static byte[] crc32c_bytes(byte[] data) {
        return bytes(crc32c(data, data.length));
    }

    /**
     * @return a followed by b
     */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * @param data bytes followed by their 4 CRC32C bytes
     * @return true when the last 4 bytes are the CRC32C of the rest
     */
    public static boolean verify(byte[] data) {
        // A buffer under 4 bytes has no room for a CRC and always fails; for example, 3 bytes give
        // false.
        if (data.length < 4) return false;
        byte[] crc = bytes(crc32c(data, data.length - 4));
        return Arrays.equals(crc, Arrays.copyOfRange(data, data.length - 4, data.length));
    }
}
