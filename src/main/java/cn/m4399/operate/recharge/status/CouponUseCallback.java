/*
 * Receives the coupon-detail result requested by CouponClickListener. When the call succeeded with
 * code 200, it switches that listener's button to the "use" label, orange text and use background,
 * and marks the coupon's button as the default one. The result message is toasted in every case,
 * success or not.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.AlResult;

class CouponUseCallback implements ResultCallback4<ApiResponse> {
    final CouponClickListener listener;

    CouponUseCallback(CouponClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(AlResult<ApiResponse> result) {
        if (result.success() && result.code() == 200) {
            listener.holder.operation.setText(ResHelper.getStringId("m4399_ope_coupon_use"));
            listener.holder.operation.setTextColor(ResHelper.getColor(
                    ResHelper.getColorId("m4399_ope_pay_orange_ffa92d")));
            listener.holder.operation.setBackgroundResource(
                    ResHelper.getDrawableId("m4399_ope_ripple_pay_success_coupon_use"));
            listener.coupon.button.setDefaultButton();
        }
        ToastUtils.show(result.message());
    }
}
