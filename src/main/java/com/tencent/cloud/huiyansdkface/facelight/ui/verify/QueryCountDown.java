/*
 * Countdown armed by the first upload attempt. When it expires and the fragment still has no
 * result, it starts polling by scheduling queryRequest on queryManager with no initial delay and
 * then every queryPeriod ms; ticks do nothing.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import com.tencent.cloud.huiyansdkface.facelight.support.CountdownTimer;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

// 初始化计时器，用于查询会话最终结果
class QueryCountDown extends CountdownTimer {
    QueryCountDown(UploadCallback callback, long millisInFuture, long countDownInterval, long queryPeriod) {
        super(millisInFuture, countDownInterval);
        this.callback = callback;
        this.queryPeriod = queryPeriod;
    }

    private final UploadCallback callback;
    private final long queryPeriod;

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        WLogger.d(FaceLiveFragment.TAG, "queryCdt finished!");
        if (!callback.fragment.hasResult) {
            WLogger.d(FaceLiveFragment.TAG, "first compareRequest didnt finished,start query");
            // 第一次请求不回来，需要轮询拿结果
            long period = queryPeriod;
            // A zero or negative period falls back to 4000 ms, so a configured -1 polls every 4000
            // ms.
            if (period <= 0) {
                WLogger.d(FaceLiveFragment.TAG, "Illegal period,use default.");
                period = 4000L;
            }
            callback.fragment.queryManager.schedule(callback.fragment.queryRequest,
                    0L, period);
        }
    }

}
