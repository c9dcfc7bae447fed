package cn.m4399.operate;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.HttpResponse;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The player's delayed coupons. The user center page syncs each coupon's delay in hours, keyed
 * "uid-couponId"; the float ball asks the server for the coupons' state.
 */
public class DelayedCouponManager {
    private static final String COUPON_STATUS_URL = "https://m.sdk.example/openapiv2/coupon-delayStatus.html";

    private final Map<String, Integer> delayMap = new HashMap<>();
    private final Map<String, Integer> couponStates = new HashMap<>();
    /**
     * The seconds each coupon had left when the server last sent its state, keyed "uid-couponId".
     */
    private final Map<String, Integer> waitSeconds = new HashMap<>();
    /**
     * When the delays were last synced; they count down from here.
     */
    private long syncTime;

    public Map<String, Integer> getDelayMap() {
        return delayMap;
    }

    public Map<String, Integer> getCouponStates() {
        return couponStates;
    }

    public void init() {
        syncTime = System.currentTimeMillis();
    }

    /**
     * Seconds until the current user's nearest delayed coupon can be received, after the server's
     * states: 0 when one can be received now (state 2) or none is known; one still waiting (state 1)
     * has the server's time left, else its synced delay, and at least 1.
     */
    public int remainingSeconds() {
        String prefix = SdkFacade.getInstance().getUser().uid + "-";
        long elapsed = (System.currentTimeMillis() - syncTime) / 1000;
        long remains = -1;
        for (Map.Entry<String, Integer> entry : couponStates.entrySet()) {
            if (entry.getKey().startsWith(prefix) && (entry.getValue() == 1 || entry.getValue() == 2)) {
                Integer wait = waitSeconds.get(entry.getKey());
                Integer hours = delayMap.get(entry.getKey());
                long left = entry.getValue() == 2 ? 0 : Math.max(1, wait != null ? wait
                        : hours != null ? hours * 3600L - elapsed : 0);
                remains = remains < 0 ? left : Math.min(remains, left);
            }
        }
        return (int) Math.max(0, remains);
    }

    /**
     * Asks for the state of the user's coupons; the reply's result maps coupon id to state, its
     * "remains" coupon id to seconds left, both kept under "uid-couponId".
     */
    public void requestCouponStatus(final ResultCallback4<HttpResponse> callback) {
        final String uid = SdkFacade.getInstance().getUser().uid;
        ChainedMap params = SdkFacade.getInstance().getCommonParams();
        params.put("uid", uid);
        params.put("state", SdkFacade.getInstance().getUser().state);
        HttpRequestBuilder.post().setUrl(COUPON_STATUS_URL).addBodyParams(params)
                .executeAsyncResponse(new ResultCallback4<HttpResponse>() {
                    @Override
                    public void onResult(AlResult<HttpResponse> result) {
                        JSONObject body = result.data() == null ? null : result.data().getBodyJson();
                        JSONObject states = body == null ? null : body.optJSONObject("result");
                        JSONObject remains = body == null ? null : body.optJSONObject("remains");
                        if (states != null) {
                            for (Iterator<String> i = states.keys(); i.hasNext(); ) {
                                String id = i.next();
                                couponStates.put(uid + "-" + id, states.optInt(id));
                                if (remains != null && remains.has(id)) {
                                    waitSeconds.put(uid + "-" + id, remains.optInt(id));
                                }
                            }
                        }
                        callback.onResult(result);
                    }
                });
    }

    public void clear() {
        delayMap.clear();
        couponStates.clear();
        waitSeconds.clear();
    }
}
