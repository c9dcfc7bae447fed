/*
 * Asks the authentication service for face-verification arguments. The request posts the client's
 * platform, name and group, the order's uid, order number and passthrough value, and the current
 * time in milliseconds, added to the extra params copied from FaceVerifySdk. The parsed
 * FaceVerifyArgs is delivered to the callback asynchronously.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

public class FaceDetectApi {

    private static final String FACE_DETECT_PATH = "/index.html";

    // 请求认证服务端获取实名的参数
    public void requestFaceDetect(FvClient client, FvWorkOrder order, ResultCallback4<FaceVerifyArgs> callback) {
        ChainedMap bodyParams = FaceVerifySdk.getInstance().copyExtraParams();
        bodyParams.chain("platform", String.valueOf(client.platform))
                .chain("appid", client.name)
                .chain("group", client.group)
                .chain("uid", order.uid)
                .chain("orderNo", order.orderNo)
                .chain("passthrogh", order.getPassthrough())
                .chain("time", String.valueOf(System.currentTimeMillis()));

        String url = "https://service.host.example/facedetector" + FACE_DETECT_PATH;

        HttpRequestBuilder.post()
                .setUrl(url)
                .addBodyParams(bodyParams)
                .executeAsync(FaceVerifyArgs.class, callback);
    }

}
