// Stand-in for Turing's device fields (com.tencent.turingcam.DeviceInfo), not in this tree.
package com.tencent.turingcam;

import android.os.Build;

public class DeviceInfo {
    public static String device = Build.DEVICE;
}
