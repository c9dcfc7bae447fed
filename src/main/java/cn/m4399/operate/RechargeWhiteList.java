/*
 * Decides whether the current user may use test recharge. When the account's test switch is off,
 * it answers false without a request. A uid already in the static cache answers true. Otherwise it
 * POSTs the common parameters and user state, caches the uid if the reply says white, and passes
 * the server's verdict to the callback, with false when the request fails.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * 获取充值测试白名单。
 */
class RechargeWhiteList {
    private static final String rechargeUrl = "https://api.example/openapiv2/pay-virtualRecharge.html";
    /**
     * Static and shared by every instance. A uid is added only after a white reply and is not
     * removed anywhere in this class.
     */
    protected static final Set<String> uidWhiteList = new HashSet<>();

    private WhiteListResult status;

    private static class WhiteListResult implements ResponseParser {
        boolean isWhite;

        @Override
        public boolean isSuccess(int httpCode, JSONObject jsonObject) {
            return new JsonChecker()
                    .requireEquals(200, "code")
                    .requireExists("result")
                    .check(jsonObject);
        }

        @Override
        public void parse(JSONObject jsonObject) {
            // Only is_white equal to 1 counts; a missing key means not white.
            isWhite = jsonObject.optInt("is_white", 0) == 1;
        }
    }

    void queryWhiteList(final ResultCallback4<Boolean> callback) {
        SdkFacade sdk = SdkFacade.getInstance();
        final UserModel user = sdk.getUser();
        boolean enableUatPay = AppContext2.getInstance().getAccountInfo().bzTestSwitched;

        Logger2.debugFormat("%s, %s, %s", uidWhiteList, enableUatPay, user.uid);

        // 未开启时直接视为不在白名单
        if (!enableUatPay) {
            callback.onResult(new AlResult<>(AlResult.OK, false));
            return;
        }

        // 已缓存在白名单中允许充值
        if (uidWhiteList.contains(user.uid)) {
            callback.onResult(new AlResult<>(AlResult.OK, true));
            return;
        }

        HttpRequestBuilder request = HttpRequestBuilder.post()
                .setUrl(rechargeUrl)
                .addBodyParams(sdk.getCommonParams()
                        .chain("state", user.state));

        ResultCallback4<WhiteListResult> listener = new ResultCallback4<WhiteListResult>() {
            @Override
            public void onResult(AlResult<WhiteListResult> result) {
                if (result.success()) {
                    // 保存白名单状态
                    status = result.data();
                    if (status.isWhite) {
                        uidWhiteList.add(user.uid);
                    }
                    // The callback gets the request's result status together with the white flag.
                    callback.onResult(new AlResult<>(result, status.isWhite));
                } else {
                    // 查询失败，视为不在白名单
                    callback.onResult(new AlResult<>(result, false));
                }
            }
        };
        request.executeAsync(WhiteListResult.class, listener);
    }

    /**
     * Reflects only this instance's last successful network reply. Answers from the switch check
     * or the uid cache do not set status, so this can be false even after the callback said true.
     */
    boolean isWhiteListed() {
        return status != null && status.isWhite;
    }
}
