// Stand-in for the part of okio's ByteString shaded into the Tencent face SDK (com.tencent.cloud.huiyansdkface.okio), not in this tree.
package com.tencent.cloud.huiyansdkface.okio;

public final class ByteString {
    private final byte[] data;

    private ByteString(byte[] data) {
        this.data = data;
    }

    public static ByteString of(byte... data) {
        return new ByteString(data.clone());
    }

    public String hex() {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
