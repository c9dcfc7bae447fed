/*
 * Posts the common params plus the user's state to the balance endpoint. Only the balance is
 * handed to the caller. The discount from the same answer stays in the loader for getDiscount, and
 * clear restores the neutral value.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import org.json.JSONObject;

/**
 * Loads the player's pay balance and the discount the player's channel pays at.
 */
class BalanceLoader {
    private static final String BALANCE_URL = "https://m.api.example/openapiv2/pay-balance.html";
    /**
     * 1 means no discount; a failed load leaves the last successful value in place.
     */
    private double discount = 1;

    void clear() {
        discount = 1;
    }

    void loadBalance(Activity activity, final ResultCallback4<Double> callback) {
        HttpRequestBuilder.post().setUrl(BALANCE_URL)
                .addBodyParams(SdkFacade.getInstance().getCommonParams()
                        .chain("state", SdkFacade.getInstance().getUser().state))
                .executeAsync(Balance.class, new ResultCallback4<Balance>() {
                    @Override
                    public void onResult(AlResult<Balance> result) {
                        if (result.success()) {
                            // The discount is stored before the callback runs, so getDiscount
                            // called inside the callback already sees the new value.
                            discount = result.data().discount;
                            callback.onResult(new AlResult<>(result, result.data().balance));
                        } else {
                            // Passes on the failure's code and message, with no balance.
                            callback.onResult(new AlResult<Double>(result));
                        }
                    }
                });
    }

    double getDiscount() {
        return discount;
    }

    public static class Balance implements ResponseParser {
        double balance;
        double discount;

        @Override
        public boolean isSuccess(int httpStatus, JSONObject body) {
            return body.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject result) {
            balance = result.optDouble("balance", 0);
            // A missing discount defaults to 1 and a missing balance to 0.
            discount = result.optDouble("discount", 1);
        }
    }
}
