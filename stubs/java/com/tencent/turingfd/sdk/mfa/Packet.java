// Stand-in for Turing's request packet (com.tencent.turingfd.sdk.mfa.Packet), not in this tree.
package com.tencent.turingfd.sdk.mfa;

import com.tencent.turingcam.BinaryStruct;
import com.tencent.turingcam.BinaryWriter;
import com.tencent.turingcam.ByteReader;

public class Packet extends BinaryStruct {
    public int command;
    public byte[] body = new byte[0];
    public String extra = "";

    @Override
    public void writeTo(BinaryWriter writer) {
        writer.writeInt(command, 0);
        writer.writeBytes(body, 1);
        writer.writeString(extra, 2);
    }

    @Override
    public void readFrom(ByteReader reader) {
        command = reader.readInt(command, 0, true);
        body = reader.readBytes(1, true);
        extra = reader.readString(2, true);
    }
}
