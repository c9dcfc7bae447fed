package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;

/**
 * Checks a game's order before any request: money above 0 and a mark. A refused order ends the
 * recharge with code 5.
 */
class RechargeValidator {
    boolean canRecharge(Order order, PayConfig config, Activity activity) {
        int error = 0;
        if (order.money() <= 0) {
            error = ResHelper.getStringId("m4399_ope_pay_error_money");
        } else if (TextUtils.isEmpty(order.mark())) {
            error = ResHelper.getStringId("m4399_ope_pay_error_mark");
        } else if (config == null) {
            error = ResHelper.getStringId("m4399_error_broken_state");
        }
        if (error != 0) {
            Logger2.errorFormat("4399 Operate SDK: recharge refused: %s", order);
            AppContext2.getInstance().notifyResult(new AlResult<Void>(5, false, error));
            return false;
        }
        return true;
    }
}
