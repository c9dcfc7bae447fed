// Stand-in for the Tencent face SDK's risk info model (com.tencent.cloud.huiyansdkface.facelight.net.model.result.RiskInfo), not in this tree.
package com.tencent.cloud.huiyansdkface.facelight.net.model.result;

import java.io.Serializable;

public class RiskInfo implements Serializable {
}
