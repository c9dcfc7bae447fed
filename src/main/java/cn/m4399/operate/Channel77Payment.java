package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;

/**
 * Channel 77: the server pays the order from the player's balance when it creates it; the
 * order's status then tells the result.
 */
class Channel77Payment extends OrderPayment {
    @Override
    protected boolean isValidOrder(JSONObject data) {
        return new JsonChecker().requireNotEmpty("order").check(data);
    }

    @Override
    protected void doPay(FragmentActivity activity, JSONObject data, final ResultCallback4<PayResult> callback) {
        queryStatus(new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                callback.onResult(toResult(result));
            }
        });
    }
}
