/*
 * Shows a VIP upgrade notice on timers taken from server config. scheduleNotice fetches a
 * comma-separated list of delays and posts repeatTask for each one; each time repeatTask runs it
 * calls fetchNotice. A successful fetch cancels the remaining timed fetches and shows a
 * VipUpgradeDialog, and a failed fetch falls back to fetching coupons. A static flag keeps a
 * second schedule from starting until the current one ends.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.coupon.VipCouponDialog;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipNoticeManager {
    private static final String noticeUrl = "https://m.service.example/openapiv2/boxVip-notice.html";

    /**
     * Static, so the guard and the remembered activity are shared by every instance, while handler
     * and repeatTask belong to the instance that scheduled.
     */
    private static WeakReference<Activity> activityRef;
    private static boolean scheduled;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts true and is set false by repeatTask before each timed fetch, so only a fetchNotice
     * call made before any timer fires runs with it true.
     */
    public boolean shouldShow = true;

    private final Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            shouldShow = false;
            fetchNotice();
        }
    };

    /**
     * Returns at once while a schedule is active; the flag is cleared when the last timer fires,
     * when the request fails, or when a delay fails to parse.
     */
    public void scheduleNotice(Activity activity) {
        if (scheduled) {
            return;
        }

        scheduled = true;
        activityRef = new WeakReference<>(activity);

        ChainedMap params = SdkFacade.getInstance().getCommonParams();
        params.put("key", "sdk_pay_vip_notice");

        HttpRequestBuilder.post().setUrl("https://m.service.example/openapiv2/label-index.html")
                .addBodyParams(params).executeAsync(ApiResponse.class,
                new ResultCallback4<ApiResponse>() {

                    @Override
                    public void onResult(AlResult<ApiResponse> p) {
                        if (p.success()) {
                            try {
                                String cycle = p.data().getJson().optString("cycle");
                                // cycle is read as comma-separated delays in seconds, so "30, 120"
                                // posts repeatTask at 30 s and 120 s and resets the guard at 120
                                // s. An empty cycle splits to one empty string, which throws and
                                // clears the guard.
                                String[] schedules = cycle.split(",");
                                for (String time : schedules) {
                                    handler.postDelayed(repeatTask, Integer.parseInt(time.trim()) * 1000L);
                                }
                                if (schedules.length > 0) {
                                    // Timed from the last entry, not the largest, so the guard
                                    // clears when that entry's delay ends.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            scheduled = false;
                                        }
                                    }, Integer.parseInt(schedules[schedules.length - 1].trim()) * 1000L);
                                }
                            } catch (NumberFormatException e) {
                                // Delays posted before the bad entry stay queued.
                                scheduled = false;
                            }
                        } else {
                            scheduled = false;
                        }
                    }
                });
    }

    public void fetchNotice() {
        ChainedMap params = SdkFacade.getInstance().getCommonParams();
        params.put("state", SdkFacade.getInstance().getUser().state);
        HttpRequestBuilder.post().setUrl(noticeUrl).addBodyParams(params)
                .executeAsync(VipNoticeResult.class, new ResultCallback4<VipNoticeResult>() {
                    @Override
                    public void onResult(AlResult<VipNoticeResult> p) {
                        if (p.success()) {
                            // Drops all pending repeatTask runs, so one successful notice stops
                            // the remaining timed fetches; the guard reset stays pending.
                            handler.removeCallbacks(repeatTask);

                            // Prefers the activity given to scheduleNotice while it is alive;
                            // otherwise it uses SdkFacade's current activity and drops the stale
                            // reference.
                            if (activityRef != null && PackageChecker.isActivityAlive(activityRef.get())) {
                                new VipUpgradeDialog(activityRef.get(), p.data(), shouldShow).show();
                            } else {
                                new VipUpgradeDialog(SdkFacade.getInstance().getActivity(),
                                        p.data(), shouldShow).show();
                                if (activityRef != null) {
                                    activityRef.clear();
                                }
                            }

                        } else {
                            // On failure, coupons are fetched only when the fetch was not started
                            // by a timer.
                            if (shouldShow) {
                                VipCouponDialog.fetchCoupons();
                            }
                        }
                    }
                });
    }

    static class VipNoticeResult implements ResponseParser {
        String tips;
        String title;
        String buttonName;
        String buttonUrl;
        JSONArray content;

        @Override
        public boolean isSuccess(int code, JSONObject data) {
            // A reply counts only when code is 200 and result is not empty.
            return new JsonChecker()
                    .requireEquals(200, "code")
                    .requireNotEmpty("result")
                    .check(data);
        }

        @Override
        public void parse(JSONObject result) {
            this.title = result.optString("title");
            this.tips = result.optString("tips");
            this.content = result.optJSONArray("content");
            JSONObject button;
            // The button is optional; without it, buttonName and buttonUrl stay null.
            if ((button = result.optJSONObject("button")) != null) {
                this.buttonName = button.optString("name");
                this.buttonUrl = button.optString("url");
            }
        }
    }
}
