/*
 * Caches one ClientConfig fetched by a signed POST and serves it to callers. submit answers at
 * once from the cache when it holds a config. Otherwise it posts the app id, channel and session
 * id with their MD5 signature, and caches only a successful result. runInit clears the cache first
 * to force a fresh fetch.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the client config once and hands it to every task until reset.
 */
class TaskRunner {
    private static final String configUrl = "https://api.sdk.example/openapiv2/oauth-oneKeyConfig.html";

    private ClientConfig config;

    void runInit(ResultCallback4<ClientConfig> callback) {
        reset();
        submit(callback);
    }

    /**
     * There is no in-flight flag, so two submits before the first response both post, and the last
     * successful response stays cached.
     */
    void submit(final ResultCallback4<ClientConfig> callback) {
        if (config != null) {
            callback.onResult(new AlResult<>(AlResult.OK, config));
            return;
        }
        OneKeyLoginManager manager = OneKeyLoginManager.getInstance();
        Map<String, String> params = new HashMap<>();
        params.put("clientId", manager.getAppId());
        params.put("channel", manager.getSdkChannel());
        params.put("sessionId", manager.getSessionId());
        // The signature covers the same three values in the order app id, channel, session id.
        params.put("sign", SignHelper.sign(manager.getAppId(), manager.getSdkChannel(), manager.getSessionId()));
        HttpRequestBuilder.post()
                .setUrl(configUrl)
                .addBodyParams(params)
                .executeAsync(ClientConfig.class, new ResultCallback4<ClientConfig>() {
                    @Override
                    public void onResult(AlResult<ClientConfig> result) {
                        if (result.success()) {
                            // A failure is passed on but not cached, so the next submit fetches
                            // again.
                            config = result.data();
                        }
                        callback.onResult(result);
                    }
                });
    }

    void reset() {
        config = null;
    }
}
