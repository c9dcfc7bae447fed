/*
 * Contract for stats storage: call init first, then save entries, then reportAll.
 */
package com.tencent.turingcam;

import android.content.Context;

public interface StatsReporter {
  void init(Context context);
  
  void saveEntry(String name, String key, String value);
  
  void saveLong(String key, long value);
  
  void reportAll();
}
