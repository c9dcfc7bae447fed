/*
 * Base for tagged binary records: subclasses write and read their own fields, and toByteArray
 * serialises one through a BinaryWriter created with size 128.
 */
package com.tencent.turingcam;

import java.io.Serializable;

public abstract class BinaryStruct implements Serializable {
  public abstract void writeTo(BinaryWriter os);
  
  public abstract void readFrom(ByteReader ir);
  
  public byte[] toByteArray() {
    BinaryWriter buf = new BinaryWriter(128);
    writeTo(buf);
    return buf.toBytes();
  }
  
  @Override
  public String toString() {
    StringBuilder ret = new StringBuilder();
    return ret.toString();
  }
}
