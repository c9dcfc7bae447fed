/*
 * Device and app report fields serialized with BinaryWriter under tags 0–8 in declaration order,
 * and read back with ByteReader using the same tags. writeTo and readFrom must keep identical tag
 * numbers for data to round-trip. readFrom passes true for tags 0–7 and false for tag 8, matching
 * writeTo, which omits extra when it is null.
 */
package com.tencent.turingcam;

public final class ReportInfo extends BinaryStruct {
    public int version = 0;

    public String deviceId = "";

    public String imei = "";

    public String androidId = "";

    public String model = "";

    public String brand = "";

    public String osVersion = "";

    public String appVersion = "";

    public String extra = "";

    @Override
    public void writeTo(BinaryWriter writer) {
        writer.writeInt(this.version, 0);
        writer.writeString(this.deviceId, 1);
        writer.writeString(this.imei, 2);
        writer.writeString(this.androidId, 3);
        writer.writeString(this.model, 4);
        writer.writeString(this.brand, 5);
        writer.writeString(this.osVersion, 6);
        writer.writeString(this.appVersion, 7);
        // Only extra is guarded; the other strings are written unconditionally, so a null in any
        // of them throws inside writeString.
        if (this.extra != null) {
            writer.writeString(this.extra, 8);
        }
    }

    @Override
    public void readFrom(ByteReader reader) {
        this.version = reader.readInt(this.version, 0, true);
        this.deviceId = reader.readString(1, true);
        this.imei = reader.readString(2, true);
        this.androidId = reader.readString(3, true);
        this.model = reader.readString(4, true);
        this.brand = reader.readString(5, true);
        this.osVersion = reader.readString(6, true);
        this.appVersion = reader.readString(7, true);
        this.extra = reader.readString(8, false);
    }
}
