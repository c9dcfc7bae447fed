/*
 * Small string helpers for empty and blank checks, null-safe equality, hex conversion, byte
 * inversion and random tokens. decodeHexInverted chains fromHex and bitwiseNot, then turns the
 * bytes back into text with the platform default charset.
 */
package com.ishumei.mirror.util;

import android.text.TextUtils;

import java.util.Random;

public final class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    private static String trim(String text) {
        if (text == null) {
            return null;
        } else {
            text = text.trim();
            return text;
        }
    }

    private static boolean isBlank(String text) {
        // Null counts as blank because isEmpty(null) is true; otherwise a string of only
        // whitespace trims to empty.
        return text == null ? isEmpty(null) : isEmpty(text.trim());
    }

    private static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    public static boolean sameText(String first, String second) {
        // Returns true when both arguments are null, as well as when they hold the same
        // characters.
        return TextUtils.equals(first, second);
    }

    private static String toHex(byte[] data) {
        int value = data.length;
        StringBuilder builder = new StringBuilder(value << 1);
        byte[] bytes = data;
        int length = data.length;

        for(int i = 0; i < length; ++i) {
            byte current = bytes[i];

            // Adds 256 to a negative byte to get its unsigned value, so -1 becomes 255 and prints
            // "ff"; values below 16 get a leading zero, so 10 prints "0a".
            for(value = current; value < 0; value += 256) {
            }

            if (value < 16) {
                builder.append("0");
            }

            String digits = Integer.toString(value, 16);
            builder.append(digits);
        }

        return builder.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] chars = hex.getBytes();
        int length = chars.length;
        byte[] result = new byte[length / 2];

        // Expects an even number of hex characters; with an odd count the last pair reads past the
        // end and throws, and non-hex characters throw as well.
        for(int i = 0; i < length; i += 2) {
            String pair = new String(chars, i, 2);
            result[i / 2] = (byte)Integer.parseInt(pair, 16);
        }

        return result;
    }

    private static byte[] bitwiseNot(byte[] data) {
        byte[] result = new byte[data.length];

        for(int i = 0; i < data.length; ++i) {
            byte current = data[i];
            // XOR with 255 flips the low eight bits, so 10 (0x0a) becomes 0xf5; the cast drops the
            // sign-extended high bits.
            result[i] = (byte)(255 ^ current);
        }

        return result;
    }

    // Decodes a hex string and inverts every byte; returns the input unchanged if it cannot be decoded.
    public static String decodeHexInverted(String hex) {
        try {
            hex = new String(bitwiseNot(fromHex(hex)));
            return hex;
        } catch (Exception e) {
            // Any decoding failure lands here before hex is reassigned, so the original text comes
            // back.
            return hex;
        }
    }

    private static String randomLetters(int length) {
        char[] letters = new char[length];
        Random random = new Random();

        for(int i = 0; i < length; ++i) {
            // nextInt(26) gives 0 to 25, and adding 97 maps that onto 'a' through 'z'.
            int letter = random.nextInt(26) + 97;
            letters[i] = (char)letter;
        }

        return new String(letters);
    }

    public static String timestampToken() {
        StringBuilder digits = new StringBuilder();
        // Seeded from the clock, so two calls in the same millisecond produce the same five
        // digits; the clock is read again for the prefix, giving tokens like "123456-04719".
        Random random = new Random(System.currentTimeMillis());

        for(int i = 0; i < 5; ++i) {
            int digit = random.nextInt(10);
            digits.append(digit);
        }

        return System.currentTimeMillis() + "-" + digits;
    }
}
