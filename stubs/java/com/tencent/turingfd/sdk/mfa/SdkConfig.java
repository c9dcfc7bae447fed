// Stand-in for Turing's build settings (com.tencent.turingfd.sdk.mfa.SdkConfig), not in this tree.
package com.tencent.turingfd.sdk.mfa;

public class SdkConfig {
    public static final String moduleName = "mfa";
    public static final PacketFactory packetFactory = new PacketFactory();

    public static class PacketFactory {
        public Packet create(int command, byte[] body, String extra) {
            Packet packet = new Packet();
            packet.command = command;
            packet.body = body;
            packet.extra = extra;
            return packet;
        }
    }
}
