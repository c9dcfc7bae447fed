/*
 * Reports playing time to a server: every 6 seconds it posts uid, duration and the game package to
 * the report URL, with the first post one interval after startPolling. CheckFragment sets uid and
 * URL from the paid check result before calling startPolling. Runs for which isLocked returns true
 * are skipped.
 */
package cn.m4399.operate.flavor.pad;

import android.app.KeyguardManager;
import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 轮询认证.
 * <p>
 * 认证间隔：6 秒
 */
class ReportPoller {
    private static final int POLL_INTERVAL_SECONDS = 6;

    private String uid;
    private String reportUrl;

    /**
     * Returns true when a report should be skipped: no network, a locked screen without uid,
     * or no report url.
     */
    private boolean isLocked(Context context) {
        boolean secured = ((KeyguardManager) context.getSystemService(
                Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        return (!PackageChecker.isNetworkAvailable())
                || (secured && TextUtils.isEmpty(uid))
                || (TextUtils.isEmpty(reportUrl));
    }

    /**
     * 开始轮询认证.
     */
    public void startPolling(final Context context) {
        // With no URL nothing is scheduled, so no thread is created.
        if (TextUtils.isEmpty(reportUrl)) {
            return;
        }

        // Uses a single-thread scheduler, with the first run after 6 s and then every 6 s; if a
        // run throws, the executor suppresses later runs.
        Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (isLocked(context)) {
                    return;
                }

                Map<String, String> data = new HashMap<String, String>();
                data.put("uid", uid);
                // duration is the fixed interval in seconds, not a measured time.
                data.put("duration", String.valueOf(POLL_INTERVAL_SECONDS));
                data.put("packag", PaidChecker.gamePackage);
                if (!TextUtils.isEmpty(reportUrl)) {
                    HttpRequestBuilder.post().setUrl(reportUrl).addBodyParams((HashMap<String, String>) data).execute();
                }
            }
        }, POLL_INTERVAL_SECONDS, POLL_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    void setUid(String uid) {
        this.uid = uid;
    }

    void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }
}
