/*
 * Loads a JSON object of fallback arguments and caches it in a static field. A cached value is
 * returned at once; otherwise a POST with the SDK common params plus a fixed key is sent, and the
 * response's fallback_args object is cached and returned. Failed requests are passed through
 * uncached, so the next call retries.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import org.json.JSONObject;

/**
 * 降级方案
 */
public class FallbackArgsFetcher {

    /**
     * Package-visible cache that stays null until a successful response arrives; it is never
     * cleared here.
     */
    static JSONObject cachedArgs;

    /**
     * 获取降级参数
     *
     * @param resultCallback 获取策略结果对象
     */
    public static void fetchFallbackArgs(final ResultCallback4<JSONObject> resultCallback) {
        // When the cache is set, the callback runs synchronously on the caller's thread and no
        // request is made.
        if (cachedArgs != null) {
            resultCallback.onResult(new AlResult<>(AlResult.OK, cachedArgs));
            return;
        }

        ChainedMap params = getProvider().getCommonParams();
        params.put("key", "sdk_enter_default");
        HttpRequestBuilder.post()
                .setUrl("https://m.api.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeAsync(FallbackResponse.class,
                        new ResultCallback4<FallbackResponse>() {
                            @Override
                            public void onResult(AlResult<FallbackResponse> result) {
                                // A failed request is passed on to resultCallback and leaves
                                // the cache empty.
                                if (result.success()) {
                                    // Success means code 200 with a non-null result, but a
                                    // response without a fallback_args object still stores null
                                    // here, so the next call fetches again.
                                    cachedArgs = result.data().fallbackArgs;
                                    resultCallback.onResult(new AlResult<>(AlResult.OK, cachedArgs));
                                } else {
                                    resultCallback.onResult(new AlResult<JSONObject>(result));
                                }
                            }
                        });
    }

    private static class FallbackResponse implements ResponseParser {
        private JSONObject fallbackArgs;

        @Override
        public boolean isSuccess(int httpCode, JSONObject originJson) {
            // For example, {"code":200,"result":null} fails this check, as does any response
            // without a result key.
            return originJson.optInt("code") == 200 && !originJson.isNull("result");
        }

        @Override
        public void parse(JSONObject originJson) {
            fallbackArgs = originJson.optJSONObject("fallback_args");
        }
    }

    private static SdkFacade getProvider() {
        return SdkFacade.getInstance();
    }
}
