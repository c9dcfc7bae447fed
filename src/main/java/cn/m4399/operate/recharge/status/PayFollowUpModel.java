/*
 * Fetches post-recharge follow-up data and coupon details over HTTP POST, adding state and order
 * details to the SDK's common parameters. loadStatus caches the parsed PayFollowUpStatus so that
 * getStatus and hasStatusCoupons can read it later, and clearStatus drops that cache.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.AppContext2;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

public class PayFollowUpModel {
    private static final String PAY_FOLLOW_UP_URL = "https://m.api-host.example/openapiv2/pay-followUp.html";
    private static final String COUPON_DETAIL_URL = "https://m.api-host.example/openapiv2/gbcoupon-detail.html";

    /**
     * The last value from loadStatus; null before any load and after clearStatus.
     */
    private PayFollowUpStatus status;

    /**
     * 充值后状态
     */
    public void loadStatus(final ResultCallback4<PayFollowUpStatus> callback) {
        ChainedMap params = SdkFacade.getInstance().getCommonParams();
        params.put("state", SdkFacade.getInstance().getUser().state);
        // vip_level, money and mark come from AppContext2's current order state; money is turned
        // into a string by appending "".
        params.put("vip_level", AppContext2.getInstance().getOrderState().getVip().vipTag);
        params.put("money", AppContext2.getInstance().getOrder().getMoney() + "");
        params.put("mark", AppContext2.getInstance().getOrder().getMark());

        HttpRequestBuilder.post()
                .setUrl(PAY_FOLLOW_UP_URL)
                .addBodyParams(params)
                .executeAsync(PayFollowUpStatus.class, new ResultCallback4<PayFollowUpStatus>() {
                    @Override
                    public void onResult(AlResult<PayFollowUpStatus> result) {
                        // The cache takes result.data() whatever the outcome, and only then does
                        // the caller's callback get the same result.
                        status = result.data();
                        callback.onResult(result);
                    }
                });
    }

    /**
     * 获取券详情
     */
    public void loadCouponDetail(final String cid, final ResultCallback4<ApiResponse> callback) {
        ChainedMap params = SdkFacade.getInstance().getCommonParams();
        params.put("state", SdkFacade.getInstance().getUser().state);
        // cid is passed through as given, and the parsed ApiResponse goes straight to the caller's
        // callback.
        params.put("cid", cid);

        HttpRequestBuilder.post()
                .setUrl(COUPON_DETAIL_URL)
                .addBodyParams(params)
                .executeAsync(ApiResponse.class, callback);
    }

    public PayFollowUpStatus getStatus() {
        return status;
    }

    public void clearStatus() {
        status = null;
    }

    /**
     * Uses hasContent, so VIP or activity data on their own make this true, not only coupons.
     */
    public boolean hasStatusCoupons() {
        return status != null && status.hasContent();
    }
}
