package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;

/**
 * 充值结果查询
 */
public interface PayResultChecker {
    String STAT = "stat";
    String ERROR = "error";
    String ORDER_STAT = "order_stat";
    String FLAG_ON = "1";
    String FLAG_OFF = "0";
    String UP_STAT = "upstat";

    int ONE = 1;

    /**
     * Shared outcomes: code 0 means finished and code 2 means still processing. Both carry true as
     * the success flag. Code 3 means not paid.
     */
    AlResult<Void> SUCCESS =
            new AlResult<>(
                    0,
                    true,
                    ResHelper.getStringId("m4399_ope_pay_status_success_details"));
    AlResult<Void> PROCESSING_RESULT =
            new AlResult<>(
                    2,
                    true,
                    ResHelper.getStringId("m4399_ope_pay_status_processing_details"));
    AlResult<Void> FAILURE =
            new AlResult<>(
                    3,
                    false,
                    ResHelper.getStringId("m4399_ope_pay_status_failed_details_unknown"));

    /**
     * Reads the status from one response node; onTimeout gives the outcome when no answer settled it.
     */
    AlResult<Void> parse(@NonNull JSONObject node);

    AlResult<Void> onTimeout();
}
