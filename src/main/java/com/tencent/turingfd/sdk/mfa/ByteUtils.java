/*
 * Provides two primitive equality helpers used by the serialisable structs' equals methods, plus a
 * copy of the bytes written so far into a heap ByteBuffer.
 */
package com.tencent.turingfd.sdk.mfa;

import java.nio.ByteBuffer;

public final class ByteUtils
{
    public static boolean intEquals(int a, int b) {
        return a == b;
    }

    public static boolean longEquals(long a, long b) {
        return a == b;
    }

    /**
     * Maps each byte value to its high and low hex digit, so index 0x3C gives '3' in high and 'C'
     * in low.
     */
    static
    {
        // Hex digit lookup tables; built locally and not kept.
        byte[] digits = new byte[16];
        digits[0] = '0';
        digits[1] = '1';
        digits[2] = '2';
        digits[3] = '3';
        digits[4] = '4';
        digits[5] = '5';
        digits[6] = '6';
        digits[7] = '7';
        digits[8] = '8';
        digits[9] = '9';
        digits[10] = 'A';
        digits[11] = 'B';
        digits[12] = 'C';
        digits[13] = 'D';
        digits[14] = 'E';
        digits[15] = 'F';
        byte[] high = new byte[256];
        byte[] low = new byte[256];
        for (int i = 0; i < 256; ++i)
        {
            high[i] = digits[i >>> 4];
            low[i] = digits[i & 0xF];
        }
    }

    /**
     * The copy covers indices 0 up to position, so a buffer written with 5 bytes yields a 5-byte
     * array; buffer.array() requires an accessible backing array, and a direct or read-only buffer
     * throws.
     */
    public static byte[] toByteArray(ByteBuffer buffer)
    {
        int length = buffer.position();
        byte[] buf = new byte[length];
        System.arraycopy(buffer.array(), 0, buf, 0, length);
        return buf;
    }
}
