/*
 * Named camera check: each subclass fixes a type name at construction and implements evaluate
 * against a check builder and applyFeature, which receives a CameraFeatureResult holding a
 * duration and a byte payload.
 */
package com.tencent.turingcam;

import android.hardware.Camera;

public abstract class CameraFeature {
  private final String typeName;
  
  public String getType() {
    return this.typeName;
  }
  
  public CameraFeature(String name) {
    this.typeName = name;
  }
  
  public abstract long evaluate(CheckConfig.CheckBuilder builder);
  
  public abstract boolean applyFeature(CameraFeatureResult result, Camera camera, CameraSettings settings);
  
  public static class CameraFeatureResult {
    public long durationMs;
    
    public byte[] payload;
  }
}
