/*
 * Maps checker type strings to one shared instance each, created once in the static initializer.
 * getChecker returns null for unknown types. Because instances are shared, per-run fields such as
 * CameraStartChecker's frameIndex are shared by every caller.
 */
package com.tencent.turingcam;

import java.util.HashMap;
import java.util.Map;

public class CheckerRegistry {

    private static final Map<String, CameraFeature> checkers = new HashMap<String, CameraFeature>();

    static {
        checkers.put("4", new CameraStartChecker());
        checkers.put("3", new SecondaryFrameChecker());
        checkers.put("5", new TertiaryFrameChecker());
    }

    public static CameraFeature getChecker(String type) {
        return checkers.get(type);
    }
}
