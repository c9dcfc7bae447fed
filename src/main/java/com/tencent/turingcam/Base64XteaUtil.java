/*
 * Decodes Base64 text and decrypts it with a block-TEA cipher that works on little-endian 32-bit
 * words. decodeText chains base64Decode, toIntArray and mix with a built-in key and returns a
 * String. xteaDecrypt runs the same rounds through mixAlt and toIntArrayAlt on bytes and a key
 * supplied by the caller. Both read the plaintext length from the last decrypted word and return
 * null when it is out of range, and all state is local to each call.
 */
package com.tencent.turingcam;

import java.io.ByteArrayOutputStream;

/* Base64 xtea工具 */
public final class Base64XteaUtil {

    /**
     * Returns null if Base64 decoding or key encoding throws, or if the decrypted length word is
     * out of range; the String is built with the platform default charset.
     */
    public static final String decodeText(String src) {
        byte[] data;
        byte[] key;
        try {
            data = base64Decode(src);
            key = "DFG#$%^#%(&*M<><".getBytes("UTF-8");
        } catch (Exception ex) {
            return null;
        }
        if (data.length != 0) {
            int[] decData = toIntArray(data, false);
            // key 不足16字节补零，超过则截断
            if (key.length != 16) {
                byte[] keyCompletion = new byte[16];
                if (key.length < 16) {
                    System.arraycopy(key, 0, keyCompletion, 0, key.length);
                } else {
                    System.arraycopy(key, 0, keyCompletion, 0, 16);
                }
                key = keyCompletion;
            }
            int[] intKey = toIntArray(key, false);
            // n is the index of the last word, so the rounds need at least two words; with fewer,
            // the words are left as they are and only the length check runs.
            int n = decData.length - 1;
            if (n >= 1) {
                int z = decData[n];
                int y = decData[0];
                int sum = 0;
                int e = 0;
                int p = 0;
                // The round count shrinks as the data grows: two words give 6 + 52/2 = 32 rounds,
                // and ten words give 6 + 5 = 11.
                int q = 6 + 52 / (n + 1);

                // sum starts at the round count times the constant and drops by one constant per
                // round; int overflow wraps, so sum reaches zero after exactly q rounds and the
                // loop stops there.
                for (sum = q * -1640531527; sum != 0; sum -= -1640531527) {
                    e = sum >>> 2 & 3;

                    // Words are restored from the last one down to index 1, each using its lower
                    // neighbour as z and the already restored upper neighbour as y.
                    for(p = n; p > 0; --p) {
                        z = decData[p - 1];
                        y = mix(sum, y, z, p, e, intKey);
                        decData[p] -= y;
                        y = decData[p];
                    }

                    // Word 0 wraps around and takes the last word as z; p is 0 here, so mix picks
                    // the key word by e alone.
                    z = decData[n];
                    y = mix(sum, y, z, p, e, intKey);
                    y = decData[0] - y;
                    decData[0] = y;
                }
            }

            // The last word holds the plaintext length, which must fit in the words before it with
            // at most three spare bytes: three words give m = 8, so only lengths 5 to 8 pass.
            int m = (decData.length << 2) - 4;
            n = decData[decData.length - 1];
            if (n < m - 3 || n > m) {
                data = null;
            } else {
                byte[] result = new byte[n];

                for(int i = 0; i < n; ++i) {
                    // Unpacks little-endian: byte i is taken from bits 8*(i%4) of word i/4.
                    result[i] = (byte)(decData[i >>> 2] >>> ((i & 3) << 3));
                }
                data = result;
            }
        }
        if (data != null) {
            return new String(data);
        }
        return null;
    }


    /**
     * Mixes the neighbours z and y, the round sum and one key word chosen by (p & 3) ^ e; the
     * caller subtracts the result from the current word.
     */
    private static int mix(int sum, int y, int z, int p, int e, int[] k) {
        return ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z));
    }


    /**
     * Packs bytes into little-endian ints and rounds up to whole words, so five bytes {1,2,3,4,5}
     * give 0x04030201 and 0x00000005. With includeLength, an extra trailing word holds the byte
     * count; both callers here pass false.
     */
    private static int[] toIntArray(byte[] data, boolean includeLength) {
        int n = ((data.length & 3) == 0) ? (data.length >>> 2) : ((data.length >>> 2) + 1);
        int[] result = null;

        if (includeLength) {
            result = new int[n + 1];
            result[n] = data.length;
        } else {
            result = new int[n];
        }

        n = data.length;

        for (int i = 0; i < n; ++i) {
            result[i >>> 2] |= (0x000000FF & (int) data[i]) << ((i & 3) << 3);
        }

        return result;
    }




    private static final byte[] base64Decode(String src) {

        // A 128-entry lookup from input byte to 6-bit value, in which -1 marks characters that are
        // skipped.
        final byte[] base64Alphabet = new byte[128];

        base64Alphabet[0] = -1;
        base64Alphabet[1] = -1;
        base64Alphabet[2] = -1;
        base64Alphabet[3] = -1;
        base64Alphabet[4] = -1;
        base64Alphabet[5] = -1;
        base64Alphabet[6] = -1;
        base64Alphabet[7] = -1;
        base64Alphabet[8] = -1;
        base64Alphabet[9] = -1;
        base64Alphabet[10] = -1;
        base64Alphabet[11] = -1;
        base64Alphabet[12] = -1;
        base64Alphabet[13] = -1;
        base64Alphabet[14] = -1;
        base64Alphabet[15] = -1;
        base64Alphabet[16] = -1;
        base64Alphabet[17] = -1;
        base64Alphabet[18] = -1;
        base64Alphabet[19] = -1;
        base64Alphabet[20] = -1;
        base64Alphabet[21] = -1;
        base64Alphabet[22] = -1;
        base64Alphabet[23] = -1;
        base64Alphabet[24] = -1;
        base64Alphabet[25] = -1;
        base64Alphabet[26] = -1;
        base64Alphabet[27] = -1;
        base64Alphabet[28] = -1;
        base64Alphabet[29] = -1;
        base64Alphabet[30] = -1;
        base64Alphabet[31] = -1;
        base64Alphabet[32] = -1;
        base64Alphabet[33] = -1;
        base64Alphabet[34] = -1;
        base64Alphabet[35] = -1;
        base64Alphabet[36] = -1;
        base64Alphabet[37] = -1;
        base64Alphabet[38] = -1;
        base64Alphabet[39] = -1;
        base64Alphabet[40] = -1;
        base64Alphabet[41] = -1;
        base64Alphabet[42] = -1;
        base64Alphabet[43] = 62;
        base64Alphabet[44] = -1;
        base64Alphabet[45] = -1;
        base64Alphabet[46] = -1;
        base64Alphabet[47] = 63;
        base64Alphabet[48] = 52;
        base64Alphabet[49] = 53;
        base64Alphabet[50] = 54;
        base64Alphabet[51] = 55;
        base64Alphabet[52] = 56;
        base64Alphabet[53] = 57;
        base64Alphabet[54] = 58;
        base64Alphabet[55] = 59;
        base64Alphabet[56] = 60;
        base64Alphabet[57] = 61;
        base64Alphabet[58] = -1;
        base64Alphabet[59] = -1;
        base64Alphabet[60] = -1;
        base64Alphabet[61] = -1;
        base64Alphabet[62] = -1;
        base64Alphabet[63] = -1;
        base64Alphabet[64] = -1;
        base64Alphabet[65] = 0;
        base64Alphabet[66] = 1;
        base64Alphabet[67] = 2;
        base64Alphabet[68] = 3;
        base64Alphabet[69] = 4;
        base64Alphabet[70] = 5;
        base64Alphabet[71] = 6;
        base64Alphabet[72] = 7;
        base64Alphabet[73] = 8;
        base64Alphabet[74] = 9;
        base64Alphabet[75] = 10;
        base64Alphabet[76] = 11;
        base64Alphabet[77] = 12;
        base64Alphabet[78] = 13;
        base64Alphabet[79] = 14;
        base64Alphabet[80] = 15;
        base64Alphabet[81] = 16;
        base64Alphabet[82] = 17;
        base64Alphabet[83] = 18;
        base64Alphabet[84] = 19;
        base64Alphabet[85] = 20;
        base64Alphabet[86] = 21;
        base64Alphabet[87] = 22;
        base64Alphabet[88] = 23;
        base64Alphabet[89] = 24;
        base64Alphabet[90] = 25;
        base64Alphabet[91] = -1;
        base64Alphabet[92] = -1;
        base64Alphabet[93] = -1;
        base64Alphabet[94] = -1;
        base64Alphabet[95] = -1;
        base64Alphabet[96] = -1;
        base64Alphabet[97] = 26;
        base64Alphabet[98] = 27;
        base64Alphabet[99] = 28;
        base64Alphabet[100] = 29;
        base64Alphabet[101] = 30;
        base64Alphabet[102] = 31;
        base64Alphabet[103] = 32;
        base64Alphabet[104] = 33;
        base64Alphabet[105] = 34;
        base64Alphabet[106] = 35;
        base64Alphabet[107] = 36;
        base64Alphabet[108] = 37;
        base64Alphabet[109] = 38;
        base64Alphabet[110] = 39;
        base64Alphabet[111] = 40;
        base64Alphabet[112] = 41;
        base64Alphabet[113] = 42;
        base64Alphabet[114] = 43;
        base64Alphabet[115] = 44;
        base64Alphabet[116] = 45;
        base64Alphabet[117] = 46;
        base64Alphabet[118] = 47;
        base64Alphabet[119] = 48;
        base64Alphabet[120] = 49;
        base64Alphabet[121] = 50;
        base64Alphabet[122] = 51;
        base64Alphabet[123] = -1;
        base64Alphabet[124] = -1;
        base64Alphabet[125] = -1;
        base64Alphabet[126] = -1;
        base64Alphabet[127] = -1;

        byte[] srcBytes = src.getBytes();
        int len = srcBytes.length;
        ByteArrayOutputStream bs = new ByteArrayOutputStream(len);

        int i = 0;

        // Each pass gathers up to four 6-bit values, skipping -1 entries, and emits up to three
        // bytes; once a group runs out of valid characters, the loop stops and the bytes already
        // written are returned.
        while (i < len) {
            byte b1;
            do {
                b1 = base64Alphabet[srcBytes[i++]];
            } while (i < len && b1 == -1);

            if (b1 == -1) {
                // 编码有错
                break;
            }

            byte b2;
            do {
                b2 = base64Alphabet[srcBytes[i++]];
            } while (i < len && b2 == -1);

            if (b2 == -1) {
                break;
            }

            // The first byte takes all six bits of b1 and the top two bits of b2: for b1 = 19 and
            // b2 = 22 this gives 76 | 1 = 77.
            bs.write((int) (b1 << 2 | (b2 & 48) >>> 4));

            // 检查下一位字符是否为结尾字符
            byte b3;
            do {
                b3 = srcBytes[i++];
                // Byte value 61 in the third position returns at once, so the partial group adds
                // only the byte already written.
                if (b3 == 61) {
                    return bs.toByteArray();
                }

                b3 = base64Alphabet[b3];
            } while (i < len && b3 == -1);

            if (b3 == -1) {
                break;
            }

            // The second byte takes the low four bits of b2 and the top four bits of b3.
            bs.write((int) ((b2 & 15) << 4 | (b3 & 60) >>> 2));
            // 检查下一位字符是否为结尾字符
            byte b4;
            do {
                b4 = srcBytes[i++];
                // Byte value 61 in the fourth position returns with two bytes from this group.
                if (b4 == 61) {
                    return bs.toByteArray();
                }

                b4 = base64Alphabet[b4];
            } while (i < len && b4 == -1);

            if (b4 == -1) {
                break;
            }

            // The third byte takes the low two bits of b3 and all six bits of b4.
            bs.write((int) ((b3 & 3) << 6 | b4));
        }

        return bs.toByteArray();
    }


    /**
     * Computes the same formula as mix; xteaDecrypt calls this copy.
     */
    private static int mixAlt(int sum, int y, int z, int p, int e, int[] k) {
        return ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z));
    }



    /**
     * Empty data is returned as the same array, and otherwise the result is the raw plaintext or
     * null. A 16-byte key is used as is and only read, while any other length is copied into a new
     * zero-padded or truncated array, so the caller's key is never changed.
     */
    public static final byte[] xteaDecrypt(byte[] data, byte[] key) {
        if (data.length == 0) {
            return data;
        }
        int[] decData = toIntArrayAlt(data, false);
        // key 不足16字节补零，超过则截断
        byte[] keyCompletion = key;
        if (keyCompletion.length != 16) {
            keyCompletion = new byte[16];
            if (key.length < 16) {
                System.arraycopy(key, 0, keyCompletion, 0, key.length);
            } else {
                System.arraycopy(key, 0, keyCompletion, 0, 16);
            }
        }
        int[] intKey = toIntArrayAlt(keyCompletion, false);
        int n = decData.length - 1;
        if (n >= 1) {
            int z = decData[n];
            int y = decData[0];
            int sum = 0;
            int e = 0;
            int p = 0;
            int q = 6 + 52 / (n + 1);

            for (sum = q * -1640531527; sum != 0; sum -= -1640531527) {
                e = sum >>> 2 & 3;

                for(p = n; p > 0; --p) {
                    z = decData[p - 1];
                    y = mixAlt(sum, y, z, p, e, intKey);
                    decData[p] -= y;
                    y = decData[p];
                }

                z = decData[n];
                y = mixAlt(sum, y, z, p, e, intKey);
                y = decData[0] - y;
                decData[0] = y;
            }
        }

        int m = (decData.length << 2) - 4;
        n = decData[decData.length - 1];
        if (n < m - 3 || n > m) {
            return null;
        } else {
            byte[] result = new byte[n];

            for(int i = 0; i < n; ++i) {
                result[i] = (byte)(decData[i >>> 2] >>> ((i & 3) << 3));
            }
            return result;
        }
    }


    /**
     * Packs bytes the same way as toIntArray, for xteaDecrypt.
     */
    private static int[] toIntArrayAlt(byte[] data, boolean includeLength) {
        int n = ((data.length & 3) == 0) ? (data.length >>> 2) : ((data.length >>> 2) + 1);
        int[] result = null;

        if (includeLength) {
            result = new int[n + 1];
            result[n] = data.length;
        } else {
            result = new int[n];
        }

        n = data.length;

        for (int i = 0; i < n; ++i) {
            result[i >>> 2] |= (0x000000FF & (int) data[i]) << ((i & 3) << 3);
        }

        return result;
    }
}
