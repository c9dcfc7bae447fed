/*
 * Maps a payment status code string to a checker class, and turns a payment query's JSON reply
 * into an AlResult. parseStatus creates a fresh checker for the code and falls back to
 * UpstatStatusHandler for unknown codes or a failed instantiation. Each checker tests stat, upstat
 * and order_stat. Meeting all required conditions gives SUCCESS. An abnormal reply gives code 3
 * with the server's message, and anything else gives FAILURE. onTimeout supplies the result when
 * no reply settles the status; most checkers return FAILURE, while the two timeout checkers may
 * return code 1 with a timeout message.
 */
package cn.m4399.operate;

import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;

import java.util.Map;

import org.json.JSONObject;

public class PayStatusParser {
    /**
     * Several codes share one checker class. DefaultStatusHandler is not mapped, so parseStatus
     * never returns it.
     */
    private static final Map<String, Class<? extends PayResultChecker>> statusHandlers =
            new ChainedMap<String, Class<? extends PayResultChecker>>()
                    .chain("0", ErrorStatusHandler.class)
                    .chain("39", SdkTimeoutStatusHandler.class)
                    .chain("54", TimeoutStatusHandler.class)
                    .chain("55", PendingStatusHandler.class)
                    // upstat = 1
                    .chain("77", UpstatStatusHandler.class)
                    .chain("126", UpstatStatusHandler.class)
                    .chain("136", UpstatStatusHandler.class)
                    // order_state = 1
                    .chain("222", OrderStatusHandler.class)
                    .chain("160", OrderStatusHandler.class);

    public static PayResultChecker parseStatus(String status) {
        final Class<? extends PayResultChecker> checker = statusHandlers.get(status);
        if (null != checker) {
            // A new instance is made per call, so checkers share no state between payments. A null
            // instance falls through to the default below.
            final PayResultChecker handler = (PayResultChecker) ClassInstantiator.newInstance(checker);
            if (null != handler) {
                return handler;
            }
        }
        // Unmapped codes, including null, get the upstat rule: stat, upstat and order_stat must
        // all match.
        return new UpstatStatusHandler();
    }

    // 成功逻辑：stat = success && upstat = 1 && order_stat = 1
    static class DefaultStatusHandler implements PayResultChecker {
        @Override
        public AlResult<Void> parse(@NonNull JSONObject result) {
            // The default "error" means a missing stat never counts as success.
            if ("success".equals(result.optString("stat", "error"))) {
                // 支付成功
                if (1 == result.optInt("upstat", 0)
                        && "1".equals(result.optString("order_stat", "0"))) {
                    // Here a success stat that misses upstat or order_stat gives FAILURE, while a
                    // non-success stat gives code 3. This is the reverse of UpstatStatusHandler.
                    return SUCCESS;
                }
                // 支付失败
                return FAILURE;
            }
            // 返回异常
            return new AlResult<>(3, false, getErrorMessage(result));
        }

        @Override
        public AlResult<Void> onTimeout() {
            // 支付失败
            return FAILURE;
        }
    }

    // 只根据 stat 和 order_state 判断：stat = success && order_state = 1
    static class OrderStatusHandler implements PayResultChecker {
        @Override
        public AlResult<Void> parse(@NonNull JSONObject result) {
            // upstat is ignored. For example, {"stat":"success","upstat":0,"order_stat":"1"} is
            // SUCCESS here but FAILURE under UpstatStatusHandler.
            if ("success".equals(result.optString("stat", "error"))) {
                // order stat
                if ("1".equals(result.optString("order_stat", "0"))) {
                    return SUCCESS;
                }
                // 返回异常
                return new AlResult<>(3, false, getErrorMessage(result));
            }
            // 支付失败
            return FAILURE;
        }

        @Override
        public AlResult<Void> onTimeout() {
            // 支付失败
            return FAILURE;
        }
    }

    // 根据 stat、upstat 和 order_state 判断：stat = success && upstat = 1 && order_state = 1
    static class UpstatStatusHandler implements PayResultChecker {
        @Override
        public AlResult<Void> parse(@NonNull JSONObject result) {
            // Both stat and upstat must match before order_stat is checked. When either fails, the
            // result is plain FAILURE without a message.
            if ("success".equals(result.optString("stat", "error"))
                    && 1 == result.optInt("upstat", 0)) {
                if ("1".equals(result.optString("order_stat", "0"))) {
                    // 支付成功
                    return SUCCESS;
                }
                // 返回异常
                return new AlResult<>(3, false, getErrorMessage(result));
            }
            // 支付失败
            return FAILURE;
        }

        @Override
        public AlResult<Void> onTimeout() {
            // 支付失败
            return FAILURE;
        }
    }

    // 根据 stat、upstat 和 order_state 判断：stat = success && upstat = 1 && order_state = 1
    static class PendingStatusHandler implements PayResultChecker {
        @Override
        public AlResult<Void> parse(@NonNull JSONObject result) {
            // parse matches UpstatStatusHandler exactly; only the mapped code differs.
            if ("success".equals(result.optString("stat", "error"))
                    && 1 == result.optInt("upstat", 0)) {
                if ("1".equals(result.optString("order_stat", "0"))) {
                    // 支付成功
                    return SUCCESS;
                }
                // 返回异常
                return new AlResult<>(3, false, getErrorMessage(result));
            }
            // 返回失败
            return FAILURE;
        }

        @Override
        public AlResult<Void> onTimeout() {
            // 支付失败
            return FAILURE;
        }
    }

    // 根据 stat、upstat 和 order_state 判断：stat = success && upstat = 1 && order_state = 1
    static class SdkTimeoutStatusHandler implements PayResultChecker {
        @Override
        public AlResult<Void> parse(@NonNull JSONObject result) {
            // Same parse rule as UpstatStatusHandler; this checker differs only in onTimeout.
            if ("success".equals(result.optString("stat", "error"))
                    && 1 == result.optInt("upstat", 0)) {
                if ("1".equals(result.optString("order_stat", "0"))) {
                    // 支付成功
                    return SUCCESS;
                }
                // 返回异常
                return new AlResult<>(3, false, getErrorMessage(result));
            }
            // 返回失败
            return FAILURE;
        }

        @Override
        public AlResult<Void> onTimeout() {
            // On API level 23 or lower a timeout is reported as FAILURE. Above that it gives code
            // 1 with the timeout details string.
            if (Build.VERSION.SDK_INT <= 23) {
                return FAILURE;
            } else {
                return new AlResult<>(1, false, ResHelper.getStringId("m4399_ope_pay_status_timeout_details"));
            }
        }
    }

    // 根据 stat、upstat 和 order_state 判断：stat = success && upstat = 1 && order_state = 1
    static class TimeoutStatusHandler implements PayResultChecker {
        @Override
        public AlResult<Void> parse(@NonNull JSONObject result) {
            if ("success".equals(result.optString("stat", "error"))
                    && 1 == result.optInt("upstat", 0)) {
                if ("1".equals(result.optString("order_stat", "0"))) {
                    // 支付成功
                    return SUCCESS;
                }
                // 返回异常
                return new AlResult<>(3, false, getErrorMessage(result));
            }
            // 返回失败
            return FAILURE;
        }

        @Override
        public AlResult<Void> onTimeout() {
            // A timeout here always gives code 1 with the timeout details, whatever the API level.
            return new AlResult<>(1, false, ResHelper.getStringId("m4399_ope_pay_status_timeout_details"));
        }
    }

    // 根据 stat 和 order_state 判断： (stat = success && order_state = 1) || stat = error
    static class ErrorStatusHandler implements PayResultChecker {

        @Override
        public AlResult<Void> parse(@NonNull JSONObject result) {
            // A success stat with order_stat "1" is SUCCESS, and with any other order_stat it is
            // code 3. upstat is not read.
            if ("success".equals(result.optString("stat", "error"))) {
                if ("1".equals(result.optString("order_stat", "0"))) {
                    // 支付成功
                    return SUCCESS;
                }
                // 返回异常
                return new AlResult<>(3, false, getErrorMessage(result));
            }

            // A stat of "error", or a missing stat through the default, gives code 3. Any other
            // stat value, such as "fail", falls through to FAILURE.
            if ("error".equals(result.optString("stat", "error"))) {
                // 状态异常逻辑
                return new AlResult<>(3, false, getErrorMessage(result));
            }

            // 未确定情况
            return FAILURE;
        }

        @Override
        public AlResult<Void> onTimeout() {
            // 支付失败
            return FAILURE;
        }
    }

    private static String getErrorMessage(JSONObject result) {
        // The two fields are joined. For example, msg "A" and error_msg "B" give "AB", and one
        // missing field adds nothing.
        String msg = result.optString("msg", "") + result.optString("error_msg", "");
        // A result of "" or the literal text "null" is replaced with the generic unknown-failure
        // string.
        if (TextUtils.isEmpty(msg) || msg.equals("null")) {
            msg = ResHelper.getString(ResHelper.getStringId("m4399_ope_pay_status_failed_details_unknown"));
        }
        return msg;
    }
}
