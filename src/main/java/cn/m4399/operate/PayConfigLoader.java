/*
 * Loads payment configuration with two chained POST requests. fetchPayConfig posts the common SDK
 * parameters plus func=pay to the conf endpoint. On success, fetchGameInfo posts the returned
 * gameUnion and the SDK version to the payconfig endpoint. It then attaches that channel data to
 * the PayConfig and stores it in config. The caller's callback gets one result, from whichever
 * step ends the chain.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

public class PayConfigLoader {
    private static final String confUrl = "https://api.example/openapiv2/conf.html";
    private static final String payConfigUrl = ApiHost.payNotifyUrl + "?ac=payconfig";
    /**
     * Assigned only after both requests succeed, so a failed load leaves it at its previous value.
     */
    public PayConfig config;

    public void load(ResultCallback4<PayConfig> callback) {
        fetchPayConfig(callback);
    }

    void fetchPayConfig(final ResultCallback4<PayConfig> callback) {
        ChainedMap params = SdkFacade.getInstance().getCommonParams();
        params.put("func", "pay");
        System.currentTimeMillis();
        HttpRequestBuilder.post().setUrl(confUrl).addBodyParams(params).executeAsync(PayConfig.class, new ResultCallback4<PayConfig>() {
            @Override // cn.m4399.operate.ResultCallback
            public void onResult(AlResult<PayConfig> result) {
                if (result.success()) {
                    PayConfigLoader.this.fetchGameInfo(result.data(), callback);
                } else {
                    // A failed first request goes straight to the caller, and the second request
                    // is never made.
                    callback.onResult(result);
                }
            }
        });
    }

    private void fetchGameInfo(final PayConfig payConfig, final ResultCallback4<PayConfig> callback) {
        HttpRequestBuilder.post().setUrl(payConfigUrl).addBodyParam("game_union", payConfig.gameUnion).addBodyParam("sdk_version", SdkFacade.getSdkVersion()).executeAsync(PayConfigModel.class, new ResultCallback4<PayConfigModel>() {
            @Override // cn.m4399.operate.ResultCallback
            public void onResult(AlResult<PayConfigModel> result) {
                if (result.success()) {
                    payConfig.setChannelData(result.data());
                    PayConfigLoader.this.config = payConfig;
                    callback.onResult(new AlResult<>(AlResult.OK, payConfig));
                    return;
                }
                // On failure the channel data is not attached and config is not updated. The
                // caller receives a new AlResult built from the failed one.
                callback.onResult(new AlResult<>(result));
            }
        });
    }
}
