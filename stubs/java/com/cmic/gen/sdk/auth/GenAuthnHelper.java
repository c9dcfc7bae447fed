// Stand-in for the China Mobile one-key-login SDK's entry class (com.cmic.gen.sdk.auth.GenAuthnHelper,
// not bundled). It answers as China Mobile would for the device's SIM, whose number is the system
// property m4399.sim.number and whose operator (MCC+MNC) is m4399.sim.operator: pre-login gives the
// masked number, the auth page's login a token. Without a China Mobile SIM it answers 200010.
package com.cmic.gen.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class GenAuthnHelper {
    private static GenAuthnHelper instance;
    private Context context;
    private GenLoginPageInListener pageInListener;
    private GenTokenListener authListener;
    private int authRequestCode;
    private View content;
    private Activity page;

    public static synchronized GenAuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GenAuthnHelper();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void getPhoneInfo(String appId, String appKey, final GenTokenListener listener, final int requestCode) {
        final String number = simNumber();
        final JSONObject answer = number == null ? answer("200010", "no China Mobile SIM")
                : answer("103000", "success", "securityphone", mask(number), "operatorType", "1",
                "scripExpiresIn", "120000", "traceId", UUID.randomUUID().toString());
        new Handler(Looper.getMainLooper()).post(() -> listener.onGetTokenComplete(requestCode, answer));
    }

    public void setPageInListener(GenLoginPageInListener listener) {
        pageInListener = listener;
    }

    /**
     * The page's content, given by the app (its own auth layout).
     */
    public void setAuthContentView(View view) {
        content = view;
    }

    public void loginAuth(String appId, String appKey, GenTokenListener listener, int requestCode) {
        authListener = listener;
        authRequestCode = requestCode;
        context.startActivity(new Intent(context, GenLoginAuthActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Called by the auth page once created.
     */
    public void showPage(Activity activity) {
        page = activity;
        if (content != null) {
            activity.setContentView(content);
        }
        if (pageInListener != null) {
            pageInListener.onLoginPageInComplete("200087", answer("200087", "auth page shown"));
        }
    }

    /**
     * The user agreed and pressed login on the page.
     */
    public void loginOnPage() {
        String number = simNumber();
        authListener.onGetTokenComplete(authRequestCode, number == null ? answer("200010", "no China Mobile SIM")
                : answer("103000", "success", "token", "cm-" + number));
    }

    /**
     * The user left the page (back key).
     */
    public void cancel() {
        authListener.onGetTokenComplete(authRequestCode, answer("200020", "user cancelled"));
        quitAuthActivity();
    }

    public void quitAuthActivity() {
        if (page != null) {
            page.finish();
            page = null;
        }
    }

    private static String simNumber() {
        String number = System.getProperty("m4399.sim.number", "");
        String operator = System.getProperty("m4399.sim.operator", "");
        return number.length() >= 7 && Arrays.asList("46000", "46002", "46004", "46007", "46008")
                .contains(operator) ? number : null;
    }

    private static String mask(String number) {
        return number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    private static JSONObject answer(String code, String desc, String... data) {
        try {
            JSONObject json = new JSONObject().put("resultCode", code).put("desc", desc);
            for (int i = 0; i < data.length; i += 2) {
                json.put(data[i], data[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
