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
     * Seconds until the current user's nearest delayed coupon can be received, 0 when one can be
     * received now or none is synced.
     */
    public int remainingSeconds() {
        String prefix = SdkFacade.getInstance().getUser().uid + "-";
        long elapsed = (System.currentTimeMillis() - syncTime) / 1000;
        long remains = -1;
        for (Map.Entry<String, Integer> entry : delayMap.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                long left = Math.max(0, entry.getValue() * 3600L - elapsed);
                remains = remains < 0 ? left : Math.min(remains, left);
            }
        }
        return (int) Math.max(0, remains);
    }

    /**
     * Asks for the state of the user's coupons; the reply's result maps coupon id to state and is
     * kept under "uid-couponId".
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
                        if (states != null) {
                            for (Iterator<String> i = states.keys(); i.hasNext(); ) {
                                String id = i.next();
                                couponStates.put(uid + "-" + id, states.optInt(id));
                            }
                        }
                        callback.onResult(result);
                    }
                });
    }

    public void clear() {
        delayMap.clear();
        couponStates.clear();
    }
}
