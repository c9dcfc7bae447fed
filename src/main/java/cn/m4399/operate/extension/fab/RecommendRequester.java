/*
 * Posts the shared SDK parameters, plus the game key and the user state, to the recommendation
 * endpoint and passes the outcome to the caller's callback once the asynchronous request
 * completes.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

/**
 * 小助手推荐内容请求器
 */
class RecommendRequester {
    private static final String RECOMMEND_URL =
            "https://m.sdk.example/openapiv2/recommend-cunstomrecommend.html";

    void requestRecommend(final ResultCallback4<ApiResponse> callback) {
        ChainedMap params = SdkFacade.getInstance().getCommonParams();
        params.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("state", SdkFacade.getInstance().getUser().state);
        HttpRequestBuilder.post().setUrl(RECOMMEND_URL).addBodyParams(params)
                .executeAsync(ApiResponse.class, new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        // A result is passed through unchanged only when it succeeded with code
                        // 200. Anything else, including a transport failure, is replaced by a
                        // fresh BAD result, so the caller never sees the original code or data.
                        if (result.success() && result.code() == 200) {
                            callback.onResult(result);
                        } else
                            callback.onResult(new AlResult<ApiResponse>(AlResult.BAD));
                    }
                });
    }
}
