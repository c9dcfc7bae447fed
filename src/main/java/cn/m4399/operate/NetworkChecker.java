/*
 * Gates a retryable request behind a connectivity probe and a cooldown, with all state held in
 * static fields shared by every caller. check probes CHECK_URL once until reset. After that,
 * notifyCheckResult allows the request only when no cooldown is running, and starts a new one.
 * Each finished cooldown raises retryCount, which lengthens the next one.
 */
package cn.m4399.operate;

import android.os.CountDownTimer;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.HttpResponse;

public class NetworkChecker {
    private static final String CHECK_URL = "https://m.4399api.com/openapiv2/check.html";

    /**
     * Whether the network is normal.
     */
    private static boolean checked;
    /**
     * Whether the network is checking.
     */
    private static boolean requesting;

    private static int retryCount;
    private static CountDownTimer countdownTimer;
    private static int countdown;

    public static void reset() {
        checked = false;
    }

    public static void check(final ResultCallback4<Void> callback) {
        if (checked) {
            notifyCheckResult(callback);
        } else {
            // No repetitive requests at the same time.
            if (requesting) return;

            requesting = true;
            HttpRequestBuilder.get().setUrl(CHECK_URL).executeAsyncResponse(new ResultCallback4<HttpResponse>() {
                @Override
                public void onResult(AlResult<HttpResponse> result) {
                    requesting = false;
                    if (result.success()) {
                        checked = true;
                        notifyCheckResult(callback);
                    } else {
                        // A failed probe reports BAD and shows the network error toast; the next
                        // check probes again.
                        checked = false;
                        callback.onResult(AlResult.BAD);
                        ToastUtils.show(ResHelper.getStringId("m4399_ope_network_error"));
                    }
                }
            });
        }
    }

    private static void notifyCheckResult(ResultCallback4<Void> callback) {
        // Allows the request only when no countdown is running.
        checked = true;
        if (countdown <= 0 && countdownTimer == null) {
            // From the second allowed request on, a request-error toast is shown before the OK
            // result.
            if (retryCount > 0) {
                ToastUtils.show(ResHelper.getStringId("m4399_ope_request_error"));
            }
            startCountdown();
            callback.onResult(AlResult.OK);
        } else {
            callback.onResult(AlResult.BAD);
            ToastUtils.show(ResHelper.getStringId("m4399_ope_main_retry_request_frequent"));
        }
    }

    private static void startCountdown() {
        // Cooldown seconds: retryCount 0 gives 15, 1 gives 20, 2 gives 25, and 3, the cap set in
        // onFinish, gives 30.
        countdown = retryCount * 5 + 15;
        countdownTimer = new CountDownTimer(1000L * countdown, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdown -= 1;
            }

            @Override
            public void onFinish() {
                // retryCount stops growing at 3, so the cooldown never exceeds 30 seconds.
                if (retryCount < 3) {
                    retryCount += 1;
                }
                // Clearing the field, together with countdown reaching zero, reopens the gate in
                // notifyCheckResult.
                countdownTimer.cancel();
                countdownTimer = null;
            }
        }.start();
    }
}
