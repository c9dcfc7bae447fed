/*
 * Fetches a server-provided tips string for a key and passes it to the callback as AlResult.OK.
 * The callback runs only when the request succeeds with code 200; on any failure it never runs, so
 * callers must keep a sensible default.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

public class TipsFetcher {

    static void fetchTips(String key, final ResultCallback4<String> callback) {
        HttpRequestBuilder request =
                HttpRequestBuilder.post()
                        .setUrl("https://m.api.example/openapiv2/label-index.html")
                        .addBodyParams(
                                SdkFacade.getInstance().getCommonParams().chain("key", key));
        request.executeAsync(
                ApiResponse.class,
                new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        // Both success() and code 200 are required; when the response has no tips
                        // field, optString delivers "".
                        if (result.success() && result.code() == 200) {
                            callback.onResult(
                                    new AlResult<>(
                                            AlResult.OK,
                                            result.data().getJson().optString("tips")));
                        }
                    }
                });
    }
}
