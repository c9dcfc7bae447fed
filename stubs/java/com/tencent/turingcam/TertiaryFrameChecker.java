// Stand-in for Turing's camera frame check "5" (com.tencent.turingcam.TertiaryFrameChecker), not in this tree. It checks
// frames as the stand-in for check "3" does: each frame is only recorded, and no camera means no check.
package com.tencent.turingcam;

public class TertiaryFrameChecker extends SecondaryFrameChecker {
    public TertiaryFrameChecker() {
        super("5");
    }
}
