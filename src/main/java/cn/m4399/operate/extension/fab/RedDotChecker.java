/*
 * Asks the server whether the current user has a red-dot notice, sending the common parameters and
 * the uid, and reports yes or no as OK or BAD through a Void callback.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

class RedDotChecker {
    private static final String REDDOT_URL
            = "https://m.sdk.example/openapiv2/game-reddot.html";

    void checkRedDot(final ResultCallback4<Void> callback) {
        ChainedMap params = SdkFacade.getInstance().getCommonParams();
        params.put("uid", SdkFacade.getInstance().getUser().uid);
        HttpRequestBuilder.post().setUrl(REDDOT_URL).addBodyParams(params)
                .executeAsync(ApiResponse.class, new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        // OK needs success, code 200 and a true "result" field in the response
                        // JSON. A missing field defaults to false, so every other outcome reports
                        // BAD.
                        if (result.success() && result.code() == 200
                                && result.data().toJson().optBoolean("result", false)) {
                            callback.onResult(AlResult.OK);
                        } else {
                            callback.onResult(AlResult.BAD);
                        }
                    }
                });
    }
}
