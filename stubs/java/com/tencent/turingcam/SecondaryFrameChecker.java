// Stand-in for Turing's camera frame check "3" (com.tencent.turingcam.SecondaryFrameChecker), not in this tree. The check itself is in
// Turing's native library; here each frame is only recorded, and no camera means no check.
package com.tencent.turingcam;

import android.hardware.Camera;

public class SecondaryFrameChecker extends CameraFeature {
    public SecondaryFrameChecker() {
        this("3");
    }

    /** Another frame check of the same kind, under its own type. */
    protected SecondaryFrameChecker(String type) {
        super(type);
    }

    @Override
    public long evaluate(CheckConfig.CheckBuilder builder) {
        return builder.getCamera() == null ? -1001L : 0L;
    }

    @Override
    public boolean applyFeature(CameraFeatureResult result, Camera camera, CameraSettings settings) {
        RecordItem item = new RecordItem();
        item.name = getType();
        item.data = result.payload;
        settings.records.add(item);
        return true;
    }
}
