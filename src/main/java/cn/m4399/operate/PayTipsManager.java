/*
 * Fetches the result-page message and tips for the current order and keeps them until cleared.
 * loadTips posts the common parameters, the user state, the order id, the channel and the current
 * result code. A successful reply replaces the cached TipsModel that getMessage and getTips read,
 * and clearTips drops it. A failed load keeps whatever was cached before.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import org.json.JSONObject;

/**
 * Loads what the result pages tell the player about the order just paid: a message and tips.
 */
public class PayTipsManager {
    private static final String TIPS_URL = "https://m.api.example/openapiv2/pay-tips.html";
    private TipsModel tips;

    public void loadTips(final ResultCallback4<TipsModel> callback) {
        PayParams order = AppContext2.getInstance().getOrder();
        HttpRequestBuilder.post().setUrl(TIPS_URL)
                .addBodyParams(SdkFacade.getInstance().getCommonParams()
                        .chain("state", SdkFacade.getInstance().getUser().state)
                        .chain("order", order == null || order.getOrderId() == null ? "" : order.getOrderId())
                        .chain("pay_type", order == null ? "" : order.getChannelId())
                        .chain("status", String.valueOf(AppContext2.getInstance().getResult().code)))
                .executeAsync(TipsModel.class, new ResultCallback4<TipsModel>() {
                    @Override
                    public void onResult(AlResult<TipsModel> result) {
                        if (result.success()) {
                            tips = result.data();
                        }
                        // The callback hears every outcome, failures included, after the cache has
                        // been updated.
                        callback.onResult(result);
                    }
                });
    }

    public String getMessage() {
        return tips == null ? null : tips.message;
    }

    public String getTips() {
        return tips == null ? null : tips.tips;
    }

    public void clearTips() {
        tips = null;
    }

    public static class TipsModel implements ResponseParser {
        String message;
        String tips;

        @Override
        public boolean isSuccess(int httpStatus, JSONObject body) {
            // Success depends only on the body's own code being 200; the HTTP status is not
            // consulted.
            return body.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject result) {
            // optString stores "" for a missing key, so after a successful load the getters return
            // "" rather than null.
            message = result.optString("message");
            tips = result.optString("tips");
        }
    }
}
