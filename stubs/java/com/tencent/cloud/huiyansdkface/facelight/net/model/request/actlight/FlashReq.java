// Stand-in for the Tencent face SDK's flash request model (com.tencent.cloud.huiyansdkface.facelight.net.model.request.actlight.FlashReq),
// not in this tree.
package com.tencent.cloud.huiyansdkface.facelight.net.model.request.actlight;

import java.io.Serializable;

public class FlashReq implements Serializable {
}
