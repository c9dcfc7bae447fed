// Stand-in for the Tencent face SDK's compare request models (com.tencent.cloud.huiyansdkface.facelight.net.GetGradeFaceCompareResult),
// not in this tree.
package com.tencent.cloud.huiyansdkface.facelight.net;

import java.io.Serializable;

public class GetGradeFaceCompareResult {
    public static class GetResultReflectModeResponse implements Serializable {
        public String code;
        public String msg;
        public String debugMsg;
        public String enMsg;
        public String encryptBody;
    }
}
