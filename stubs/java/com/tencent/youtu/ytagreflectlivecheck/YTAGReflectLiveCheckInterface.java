// Stand-in for the YouTu reflect live-check interface (com.tencent.youtu.ytagreflectlivecheck.YTAGReflectLiveCheckInterface),
// part of Tencent's native liveness library, not in this tree. Member names are the library's own.
package com.tencent.youtu.ytagreflectlivecheck;

public class YTAGReflectLiveCheckInterface {
    public interface b {
        float a();

        void a(long l);

        void a(int color, float successRatio);
    }
}
