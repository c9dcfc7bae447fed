/*
 * Tagged record of a name, code, byte data, type, version, count and label stored under tags 0 to
 * 6, and writeTo and readFrom must keep the same tag numbers.
 */
package com.tencent.turingcam;

public final class RecordItem extends BinaryStruct {
  static byte[] defaultBytes = new byte[] { 0 };
  
  public String name = "";
  
  public int code = 0;
  
  public byte[] data = null;
  
  public int type = 0;
  
  public int version = 0;
  
  public int count = 0;
  
  public String label = "";
  
  @Override
  public void writeTo(BinaryWriter os) {
    os.writeString(this.name, 0);
    os.writeInt(this.code, 1);
    os.writeBytes(this.data, 2);
    os.writeInt(this.type, 3);
    os.writeInt(this.version, 4);
    os.writeInt(this.count, 5);
    // label is written only when non-null, and readFrom treats tags 5 and 6 as optional while tags
    // 0 to 4 are required.
    if (this.label != null)
      os.writeString(this.label, 6); 
  }
  
  @Override
  public void readFrom(ByteReader ir) {
    this.name = ir.readString(0, true);
    // Each readInt call gets the field's current value as its default.
    this.code = ir.readInt(this.code, 1, true);
    this.data = ir.readBytes(2, true);
    this.type = ir.readInt(this.type, 3, true);
    this.version = ir.readInt(this.version, 4, true);
    this.count = ir.readInt(this.count, 5, false);
    this.label = ir.readString(6, false);
  }
}
