// Stand-in for Turing's packet config answer (com.tencent.turingfd.sdk.mfa.PacketConfigResult), not in this tree.
package com.tencent.turingfd.sdk.mfa;

public class PacketConfigResult implements ConfigResult {
    public final PacketData data;

    public PacketConfigResult(PacketData data) {
        this.data = data;
    }
}
