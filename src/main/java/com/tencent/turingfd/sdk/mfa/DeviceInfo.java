/*
 * Holds device identity fields and serialises them to a tagged binary form with tags 0 through 7.
 * Tags 1, 6 and 7 are optional: writeTo skips them when null and readFrom reads them as not
 * required. The other tags are always written and required on read, and all strings start empty
 * rather than null.
 */
package com.tencent.turingfd.sdk.mfa;

import com.tencent.turingcam.BinaryStruct;
import com.tencent.turingcam.BinaryWriter;
import com.tencent.turingcam.ByteReader;

public final class DeviceInfo extends BinaryStruct
{
    public String deviceId;
    public String androidId;
    public String model;
    public int sdkVersion;
    public String brand;
    public String manufacturer;
    public String osVersion;
    public String buildId;

    public DeviceInfo()
    {
        this.deviceId = "";
        this.androidId = "";
        this.model = "";
        this.sdkVersion = 0;
        this.brand = "";
        this.manufacturer = "";
        this.osVersion = "";
        this.buildId = "";
    }

    /**
     * Tags 0, 2, 3, 4 and 5 are written without a null check.
     */
    @Override
    public void writeTo(BinaryWriter writer)
    {
        writer.writeString(this.deviceId, 0);
        String androidId = this.androidId;
        if (androidId != null)
        {
            writer.writeString(androidId, 1);
        }

        writer.writeString(this.model, 2);
        writer.writeInt(this.sdkVersion, 3);
        writer.writeString(this.brand, 4);
        writer.writeString(this.manufacturer, 5);
        String osVersion = this.osVersion;
        if (osVersion != null)
        {
            writer.writeString(osVersion, 6);
        }

        String buildId = this.buildId;
        if (buildId != null)
        {
            writer.writeString(buildId, 7);
        }
    }

    /**
     * Required tags 0, 2, 3, 4 and 5 must be present; sdkVersion passes its current value as the
     * default for tag 3.
     */
    @Override
    public void readFrom(ByteReader reader)
    {
        this.deviceId = reader.readString(0, true);
        this.androidId = reader.readString(1, false);
        this.model = reader.readString(2, true);
        this.sdkVersion = reader.readInt(this.sdkVersion, 3, true);
        this.brand = reader.readString(4, true);
        this.manufacturer = reader.readString(5, true);
        this.osVersion = reader.readString(6, false);
        this.buildId = reader.readString(7, false);
    }
}
