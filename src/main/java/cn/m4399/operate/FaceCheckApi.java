/*
 * Posts a face-verification order to the check endpoint and hands the parsed ApiResponse to the
 * callback asynchronously. The body starts from the map that FaceVerifySdk.copyExtraParams
 * returns, then adds the client's platform, name and group, the order number, the attempt count
 * and the send time.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

public class FaceCheckApi {

    private static final String FACE_CHECK_PATH = "/check.html";

    // 向认证服务端查询认证结果: 200 通过, 201 次数已达上限, 其他为未通过
    public void requestCheck(FvClient client, String verifyId, int times, ResultCallback4<ApiResponse> callback) {
        ChainedMap<String, String> bodyParams = FaceVerifySdk.getInstance().copyExtraParams();
        // time is the wall clock in milliseconds at the moment of the call, so two checks of the
        // same order still send different bodies.
        bodyParams.chain("platform", String.valueOf(client.platform))
                .chain("appid", client.name)
                .chain("group", client.group)
                .chain("orderNo", verifyId)
                .chain("times", String.valueOf(times))
                .chain("time", String.valueOf(System.currentTimeMillis()));

        String url = "https://service.host.example/facedetector" + FACE_CHECK_PATH;

        HttpRequestBuilder.post()
                .setUrl(url)
                .addBodyParams(bodyParams)
                .executeAsync(ApiResponse.class, callback);
    }
}
