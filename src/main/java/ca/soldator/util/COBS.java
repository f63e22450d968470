/*
 * Encodes bytes so that no output byte is zero, and decodes them back. Each block starts with a
 * code byte one greater than the number of non-zero bytes that follow it, which lets the decoder
 * rebuild the zeros.
 */
package ca.soldator.util;

import java.util.Arrays;

/**
 * Consistent Overhead Byte Stuffing: the encoded data holds no zero byte, so a zero can delimit
 * frames.
 */
public class COBS {
    /**
     * @param data bytes to encode
     * @return encoded bytes, none of them zero
     */
    public static byte[] encode(byte[] data) {
        // This is the worst case: one code byte per 254 data bytes plus a final one. For example,
        // 300 non-zero bytes need 300 + 1 + 1 = 302 bytes.
        byte[] out = new byte[data.length + data.length / 254 + 1];
        int codeIdx = 0;
        int idx = 1;
        int code = 1;
        for (byte b : data) {
            if (b != 0) {
                out[idx++] = b;
                code++;
            }
            // A zero, or a full block of 254 non-zero bytes, closes the block
            if (b == 0 || code == 0xFF) {
                out[codeIdx] = (byte) code;
                codeIdx = idx++;
                code = 1;
            }
        }
        out[codeIdx] = (byte) code;
        return Arrays.copyOf(out, idx);
    }

    /**
     * @param data encoded bytes, without delimiter
     * @return decoded bytes, or null when the input is malformed
     */
    public static byte[] decode(byte[] data) {
        byte[] out = new byte[data.length];
        int outIdx = 0;
        for (int idx = 0; idx < data.length; ) {
            int code = data[idx++] & 0xFF;
            // A code of 0, or a block running past the end, makes the input malformed. For
            // example, {5, 1, 2} claims 4 data bytes but only 2 follow.
            if (code == 0 || idx + code - 1 > data.length) return null;
            for (int end = idx + code - 1; idx < end; idx++) {
                if (data[idx] == 0) return null;
                out[outIdx++] = data[idx];
            }
            // Every block but a full one and the last stands for a following zero
            if (code != 0xFF && idx < data.length) out[outIdx++] = 0;
        }
        return Arrays.copyOf(out, outIdx);
    }
}
