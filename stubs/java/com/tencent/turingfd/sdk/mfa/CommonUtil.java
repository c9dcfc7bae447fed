// Stand-in for Turing's helpers (com.tencent.turingfd.sdk.mfa.CommonUtil), not in this tree.
package com.tencent.turingfd.sdk.mfa;

import com.tencent.turingcam.BinaryWriter;

import java.io.Closeable;
import java.security.MessageDigest;

public class CommonUtil {
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Lower-case hex MD5 of the bytes; null if MD5 is not available.
     */
    public static String hashHex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] encodePacket(String module, String name, Packet packet, boolean compressed) {
        BinaryWriter writer = new BinaryWriter(128);
        writer.writeString(module, 0);
        writer.writeString(name, 1);
        writer.writeStruct(packet, 2);
        writer.writeByte((byte) (compressed ? 1 : 0), 3);
        return writer.toBytes();
    }
}
