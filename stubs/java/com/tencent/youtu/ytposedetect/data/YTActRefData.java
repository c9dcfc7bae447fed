// Stand-in for the YouTu pose-detection frame data (com.tencent.youtu.ytposedetect.data.YTActRefData), part of Tencent's
// native liveness library, not in this tree.
package com.tencent.youtu.ytposedetect.data;

public class YTActRefData {
}
