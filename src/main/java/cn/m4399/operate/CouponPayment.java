/*
 * Pays an order with a coupon through OrderPayment: the request adds ac=coupon, the order's money
 * as use_money, the pay type set beforehand and the order's coupon id.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;

import java.util.Map;

import org.json.JSONObject;

public class CouponPayment extends OrderPayment {
    /**
     * Must be set through setPayType before extraParams runs, or pay_type goes in empty.
     */
    private String payType;

    public void setPayType(String payType) {
        this.payType = payType;
    }

    @Override
    protected Map<String, String> extraParams() {
        final PayParams order = currentOrder();
        return new ChainedMap<String, String>().chain("ac", "coupon")
                .chain("use_money", String.valueOf(order.order.money()))
                .chain("pay_type", payType)
                .chain("coupon_id", order.getCouponId());
    }

    @Override
    protected boolean isValidOrder(JSONObject order) {
        // An order response counts as valid only when its order field is non-empty.
        return new JsonChecker().requireNotEmpty("order").check(order);
    }

    @Override
    protected void doPay(FragmentActivity activity, JSONObject order,
            ResultCallback4<PayResult> adapted) {
        // No payment screen is opened; doPay reports success straight away.
        adapted.onResult(
                toResult(new AlResult<>(0, true, ResHelper.getStringId("m4399_ope_pay_status_success_details"))));
    }
}
