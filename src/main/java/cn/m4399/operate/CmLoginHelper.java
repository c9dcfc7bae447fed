package cn.m4399.operate;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.cmic.gen.sdk.auth.GenTokenListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pre-login through the China Mobile SDK; the answer's code is given as a one-key code (0 = ready).
 */
class CmLoginHelper {
    private static final CmLoginHelper instance = new CmLoginHelper();
    /**
     * The masked number of the last pre-login, shown on the auth page.
     */
    String securityPhone;

    static CmLoginHelper getInstance() {
        return instance;
    }

    void getPhoneInfo(String appId, String appKey, final ResponseCallback callback, int requestCode) {
        GenAuthnHelper.getInstance(AppContext.getContext()).getPhoneInfo(appId, appKey, new GenTokenListener() {
            @Override
            public void onGetTokenComplete(int code, JSONObject json) {
                securityPhone = json.optString("securityphone");
                try {
                    json.put("resultCode", CmccAuthResult.parse(json).code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onResult(code, json);
            }
        }, requestCode);
    }
}
