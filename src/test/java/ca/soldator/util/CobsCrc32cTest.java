/*
 * Checks COBS round trips and malformed input, and checks CRC32C against a known value and a
 * one-bit corruption.
 */
package ca.soldator.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CobsCrc32cTest {
    @Test
    public void cobsRoundTripsWithoutZeroBytes() {
        byte[] run = new byte[300];
        Arrays.fill(run, (byte) 7);
        // The cases are empty input, a lone zero, runs of zeros, and a 300-byte run that needs a
        // full 254-byte block.
        for (byte[] data : new byte[][] {{}, {0}, {1, 0, 2, 0, 0, 3}, run}) {
            byte[] encoded = COBS.encode(data);
            for (byte b : encoded) assertTrue(b != 0);
            assertArrayEquals(data, COBS.decode(encoded));
        }
        // For {1, 2, 0, 3}, the block 1, 2 before the zero gets code 3 and the final block 3 gets
        // code 2.
        assertArrayEquals(new byte[] {3, 1, 2, 2, 3}, COBS.encode(new byte[] {1, 2, 0, 3}));
        assertEquals((byte) 0xFF, COBS.encode(run)[0]);
    }

    @Test
    public void cobsDecodeGivesNullForMalformedInput() {
        // {5, 1, 2} claims more bytes than follow, {3, 1, 0} has a zero inside a block, and {0}
        // has a zero code.
        assertNull(COBS.decode(new byte[] {5, 1, 2}));
        assertNull(COBS.decode(new byte[] {3, 1, 0}));
        assertNull(COBS.decode(new byte[] {0}));
    }

    @Test
    public void crc32cChecksAndVerifies() {
        // This is the standard check input "123456789"; the expected CRC is written least
        // significant byte first.
        assertArrayEquals(new byte[] {(byte) 0x83, (byte) 0x92, 0x06, (byte) 0xE3}, CRC32C.crc32c_bytes("123456789".getBytes()));
        byte[] data = {1, 2, 3, 4, 5};
        byte[] framed = CRC32C.concat(data, CRC32C.crc32c_bytes(data));
        assertTrue(CRC32C.verify(framed));
        framed[2] ^= 1;
        assertFalse(CRC32C.verify(framed));
        assertFalse(CRC32C.verify(new byte[] {1, 2, 3}));
    }
}
