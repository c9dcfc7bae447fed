/*
 * Holds a configuration record that serialises to a tagged binary form and reads back from it,
 * with tags 0 through 6. writeTo and readFrom must keep the same tag for each field; tag 6
 * (extraConfig) is the only optional one in both directions. The three static default maps are
 * passed to readObject for the map tags, each seeded with one entry in the static block.
 */
package com.tencent.turingfd.sdk.mfa;

import com.tencent.turingcam.BinaryStruct;
import com.tencent.turingcam.BinaryWriter;
import com.tencent.turingcam.ByteReader;

import java.util.HashMap;
import java.util.Map;

public final class ConfigInfo extends BinaryStruct implements Cloneable
{
    /**
     * Shared by every instance and passed by reference into readObject; changing them affects all
     * later reads.
     */
    public static Map<String, String> STRING_MAP_DEFAULT = new HashMap<String, String>();
    public static Map<Integer, Integer> INT_MAP_DEFAULT = new HashMap<Integer, Integer>();
    public static Map<String, String> EXTRA_MAP_DEFAULT = new HashMap<String, String>();
    public long appId;
    public boolean enabled;
    public long startTime;
    public Map<String, String> stringConfig;
    public Map<Integer, Integer> intConfig;
    public long endTime;
    public Map<String, String> extraConfig;


    static
    {
        // One entry per default map, giving readObject a non-empty map of the expected key and
        // value types.
        STRING_MAP_DEFAULT.put("", "");
        INT_MAP_DEFAULT.put(Integer.valueOf(0), Integer.valueOf(0));
        EXTRA_MAP_DEFAULT.put("", "");
    }

    /**
     * A fresh instance is enabled, has zero times and id, and null maps until readFrom or a caller
     * fills them.
     */
    public ConfigInfo()
    {
        this.appId = 0L;
        this.enabled = true;
        this.startTime = 0L;
        this.stringConfig = null;
        this.intConfig = null;
        this.endTime = 0L;
        this.extraConfig = null;
    }



    /**
     * Compares all seven fields; a null map equals only another null map, and non-null maps use
     * Map.equals.
     */
    public boolean equals(Object other)
    {
        if (!(other instanceof ConfigInfo)) {
            return false;
        }

        ConfigInfo obj = (ConfigInfo) other;
        boolean res =
                ByteUtils.longEquals(this.appId, obj.appId) &&
                this.enabled == obj.enabled &&
                        ByteUtils.longEquals(this.startTime, obj.startTime) &&
                        (this.stringConfig == null ? obj.stringConfig == null : this.stringConfig.equals(obj.stringConfig)) &&
                        (this.intConfig == null ? obj.intConfig == null : this.intConfig.equals(obj.intConfig)) &&
                        ByteUtils.longEquals(this.endTime, obj.endTime) &&
                        (this.extraConfig == null ? obj.extraConfig == null : this.extraConfig.equals(obj.extraConfig));

        return res;
    }

    public int hashCode()
    {
        try {
            throw new Exception("");
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }


    /**
     * Object.clone gives a shallow copy, so the clone shares the same map instances as the
     * original; on CloneNotSupportedException the method returns null.
     */
    public Object clone()
    {
        Object o = null;

        try {
            o = super.clone();
        } catch(CloneNotSupportedException e) {
            assert false;
        }

        return o;
    }

    /**
     * Fields go out in tag order 0 to 6; extraConfig is skipped when null so the reader finds tag
     * 6 absent, matching its optional read.
     */
    @Override
    public void writeTo(BinaryWriter writer)
    {
        writer.writeLong(this.appId, 0);
        // The boolean travels as a byte, 1 for true and 0 for false, which readBoolean on tag 1
        // reads back.
        writer.writeByte((byte)(this.enabled?1:0), 1);
        writer.writeLong(this.startTime, 2);
        writer.writeMap(this.stringConfig, 3);
        writer.writeMap(this.intConfig, 4);
        writer.writeLong(this.endTime, 5);
        if(this.extraConfig != null){
            writer.writeMap(this.extraConfig, 6);
        }
    }

    /**
     * Tags 0 to 5 are read as required and tag 6 as optional; for the scalar fields the current
     * value is passed as the default, and the maps receive whatever readObject returns.
     */
    @Override
    public void readFrom(ByteReader reader)
    {
        this.appId = reader.readLong(this.appId, 0, true);
        this.enabled = reader.readBoolean(this.enabled, 1, true);
        this.startTime = reader.readLong(this.startTime, 2, true);
        this.stringConfig = (Map<String, String>) reader.readObject(STRING_MAP_DEFAULT, 3, true);
        this.intConfig = (Map<Integer, Integer>) reader.readObject(INT_MAP_DEFAULT, 4, true);
        this.endTime = reader.readLong(this.endTime, 5, true);
        this.extraConfig = (Map<String, String>) reader.readObject(
                EXTRA_MAP_DEFAULT, 6, false);
    }
}
