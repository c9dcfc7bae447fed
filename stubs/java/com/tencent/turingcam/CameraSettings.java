// Stand-in for Turing's per-check camera record (com.tencent.turingcam.CameraSettings), not in this tree.
package com.tencent.turingcam;

import java.util.ArrayList;
import java.util.List;

public class CameraSettings {
    public final List<RecordItem> records = new ArrayList<RecordItem>();
}
