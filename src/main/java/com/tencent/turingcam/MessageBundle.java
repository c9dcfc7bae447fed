/*
 * Tagged record holding a title, a list of RecordItem entries, optional bytes and an optional
 * ReportInfo, written and read under tags 0 to 3.
 */
package com.tencent.turingcam;

import java.util.ArrayList;

public final class MessageBundle extends BinaryStruct {
  /**
   * The static block creates these once, and readFrom hands them to readObject and readStruct as
   * the defaults for tags 1 and 3.
   */
  static ArrayList<RecordItem> defaultItems;
  
  static byte[] defaultBytes;
  
  static ReportInfo defaultExtra;
  
  public String title = "";
  
  public ArrayList<RecordItem> items = null;
  
  public byte[] payload = null;
  
  public ReportInfo extra = null;
  
  @Override
  public void writeTo(BinaryWriter os) {
    os.writeString(this.title, 0);
    os.writeList(this.items, 1);
    // payload and extra are skipped when null, which matches readFrom reading tags 2 and 3 as
    // optional while title and items are required.
    if (this.payload != null)
      os.writeBytes(this.payload, 2); 
    if (this.extra != null)
      os.writeStruct(this.extra, 3); 
  }
  
  @Override
  public void readFrom(ByteReader ir) {
    this.title = ir.readString(0, true);
    this.items = (ArrayList<RecordItem>)ir.readObject(defaultItems, 1, true);
    this.payload = ir.readBytes(2, false);
    this.extra = (ReportInfo)ir.readStruct(defaultExtra, 3, false);
  }
  
  static {
    defaultItems = new ArrayList<RecordItem>();
    defaultItems.add(new RecordItem());
    defaultBytes = new byte[1];
    defaultBytes[0] = 0;
    defaultExtra = new ReportInfo();
  }
}
