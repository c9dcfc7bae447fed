package cn.m4399.operate;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpResponse;

/**
 * The logged-in player's coupon states, asked for at login so the user center and the coupon list
 * can show them.
 */
class CouponStatus {
    static void prepare() {
        SdkFacade.getInstance().getSession().requestCouponStatus(new ResultCallback4<HttpResponse>() {
            @Override
            public void onResult(AlResult<HttpResponse> result) {
                // The states are kept by the session.
            }
        });
    }
}
