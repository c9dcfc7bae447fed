// Stand-in for Turing's encoded packet bytes (com.tencent.turingfd.sdk.mfa.PacketData), not in this tree.
package com.tencent.turingfd.sdk.mfa;

public class PacketData {
    public final byte[] bytes;

    public PacketData(byte[] bytes) {
        this.bytes = bytes;
    }
}
