// Stand-in for the Tencent face SDK's compare result (com.tencent.cloud.huiyansdkface.facelight.net.model.result.CompareResult), not in this tree.
package com.tencent.cloud.huiyansdkface.facelight.net.model.result;

import java.io.Serializable;

/**
 * Reply fields; toString leaves out sign and riskInfo.
 */
public class CompareResult implements Serializable {
    public String code;
    public String msg;
    public String retry;
    public String sign;
    public String liveRate;
    public String similarity;
    public RiskInfo riskInfo;
    public String isRecorded;

    @Override
    public String toString() {
        return "CompareResult{code=" + code + ",msg=" + msg + ",retry=" + retry + ",liveRate=" + liveRate
                + ",similarity=" + similarity + ",isRecorded=" + isRecorded + "}";
    }
}
