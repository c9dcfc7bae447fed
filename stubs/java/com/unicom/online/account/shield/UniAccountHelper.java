// Stand-in for the China Unicom one-key-login SDK (not served by any registry), which takes
// numbers on all three carriers. It answers as that SDK would for the device's SIM, whose number
// is the system property m4399.sim.number and whose operator (MCC+MNC) is m4399.sim.operator:
// resultCode 100 with the masked number and an access code, or 101 when there is no SIM.
package com.unicom.online.account.shield;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class UniAccountHelper {
    private static final UniAccountHelper instance = new UniAccountHelper();
    private boolean useCache;
    private String appKey;
    private String cached;

    public static UniAccountHelper getInstance() {
        return instance;
    }

    public void setUseCacheFlag(boolean useCache) {
        this.useCache = useCache;
    }

    public void init(Context context, String appKey, boolean debug) {
        this.appKey = appKey;
    }

    public void clearCache() {
        cached = null;
    }

    public void cuGetToken(int timeout, final ResultListener listener) {
        if (!useCache || cached == null) {
            cached = getToken();
        }
        final String answer = cached;
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(answer));
    }

    private String getToken() {
        String number = System.getProperty("m4399.sim.number", "");
        String mnc = System.getProperty("m4399.sim.operator", "");
        // 1 China Mobile, 2 China Telecom, 3 China Unicom
        int operator = Arrays.asList("46000", "46002", "46004", "46007", "46008").contains(mnc) ? 1
                : Arrays.asList("46003", "46005", "46011").contains(mnc) ? 2
                : Arrays.asList("46001", "46006", "46009").contains(mnc) ? 3 : 0;
        try {
            JSONObject json = new JSONObject().put("seq", UUID.randomUUID().toString());
            if (appKey == null || number.length() < 7 || operator == 0) {
                return json.put("resultCode", 101).put("resultMsg", "no SIM card").toString();
            }
            return json.put("resultCode", 100).put("resultMsg", "success")
                    .put("resultData", new JSONObject().put("accessCode", "ac-" + number)
                            .put("fakeMobile", number.substring(0, 3) + "****" + number.substring(number.length() - 4))
                            .put("exp", 180).put("operator", operator))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
