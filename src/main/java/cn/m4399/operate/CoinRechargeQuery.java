/*
 * Posts the recharge money with the user's state to the VIP endpoint. On success it keeps the
 * parsed profile and its vipInfo. The callback gets the raw result either way.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

/**
 * Asks what this recharge's money means for the player's VIP profile.
 */
public class CoinRechargeQuery {
    private static final String VIP_URL = "https://m.api.example/openapiv2/pay-vipInfo.html";
    public ProfileParser.VipInfo vipInfo;
    private ProfileParser vip = new ProfileParser();

    void query(int money, final ResultCallback4<ProfileParser> callback) {
        // Cleared before the request, so vipInfo is null while the request runs and stays null
        // after a failure.
        vipInfo = null;
        HttpRequestBuilder.post().setUrl(VIP_URL)
                .addBodyParams(SdkFacade.getInstance().getCommonParams()
                        .chain("state", SdkFacade.getInstance().getUser().state)
                        .chain("money", String.valueOf(money)))
                .executeAsync(ProfileParser.class, new ResultCallback4<ProfileParser>() {
                    @Override
                    public void onResult(AlResult<ProfileParser> result) {
                        if (result.success()) {
                            // Replaced only on success, so getVip returns the last successful
                            // profile, or the initial empty parser if none has succeeded.
                            vip = result.data();
                            vipInfo = vip.vipInfo;
                        }
                        callback.onResult(result);
                    }
                });
    }

    public ProfileParser getVip() {
        return vip;
    }
}
