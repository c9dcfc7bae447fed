// Stand-in for the China Telecom one-key-login SDK's entry class (not served by any registry). It
// answers as China Telecom would for the device's SIM, whose number is the system property
// m4399.sim.number and whose operator (MCC+MNC) is m4399.sim.operator: pre-login gives the masked
// number, the auth page's login an access code. Without a China Telecom SIM it answers -8004.
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;
import cn.com.chinatelecom.account.sdk.ui.AuthActivity;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class CtAuth {
    private static final CtAuth instance = new CtAuth();
    private String appKey;
    private AuthPageConfig pageConfig;
    private AuthViewConfig viewConfig;
    private ResultListener authListener;
    private Activity authActivity;

    public static CtAuth getInstance() {
        return instance;
    }

    public void init(Context context, String appKey, String appSecret, boolean debug) {
        this.appKey = appKey;
    }

    /**
     * Answers from the system properties on the next main-loop turn and ignores the CtSetting
     * timeouts; the real China Telecom SDK asks the operator's gateway over mobile data.
     */
    public void requestPreLogin(CtSetting setting, final ResultListener listener) {
        final String number = simNumber();
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(number == null
                ? answer(-8004, "no China Telecom SIM")
                : answer(0, "success", "number", number.substring(0, 3) + "****" + number.substring(number.length() - 4),
                        "operatorType", "CT", "expiredTime", System.currentTimeMillis() + 180000)));
    }

    public void openAuthActivity(Activity activity, AuthPageConfig pageConfig, AuthViewConfig viewConfig,
                                 ResultListener listener) {
        this.pageConfig = pageConfig;
        this.viewConfig = viewConfig;
        authListener = listener;
        activity.startActivity(new Intent(activity, AuthActivity.class));
    }

    public void finishAuthActivity() {
        if (authActivity != null) {
            authActivity.finish();
            authActivity = null;
        }
    }

    /**
     * Fills the auth page (called by AuthActivity): ids are those of setAuthActivityViewIds.
     */
    public void showPage(final Activity page) {
        authActivity = page;
        int[] ids = pageConfig.viewIds;
        AuthViewConfig.Builder view = viewConfig.values;
        page.setContentView(pageConfig.layoutId);
        String number = simNumber();
        ((TextView) page.findViewById(ids[1])).setText(number == null ? ""
                : number.substring(0, 3) + "****" + number.substring(number.length() - 4));
        if (view.logoRes != 0) {
            ImageView logo = (ImageView) page.findViewById(view.logoId);
            logo.setImageResource(view.logoRes);
            logo.setVisibility(view.logoHidden ? View.GONE : View.VISIBLE);
        }
        if (view.privacyText != null) {
            TextView privacy = (TextView) page.findViewById(view.privacyTextId);
            privacy.setText(view.privacyText);
            privacy.setMovementMethod(LinkMovementMethod.getInstance());
        }
        final UiHandler handler = new UiHandler() {
            @Override
            public View findViewById(int id) {
                return page.findViewById(id);
            }

            @Override
            public void continueExecution() {
                String number = simNumber();
                authListener.onResult(number == null ? answer(-8004, "no China Telecom SIM")
                        : answer(0, "success", "accessCode", "ac-" + number,
                                "authCode", UUID.randomUUID().toString()));
            }
        };
        for (Integer id : view.clickIds) {
            page.findViewById(id).setOnClickListener(v -> viewConfig.values.clickListener.onClick(v, handler));
        }
        if (!view.clickIds.contains(ids[3])) {
            page.findViewById(ids[3]).setOnClickListener(v -> handler.continueExecution());
        }
        page.findViewById(ids[0]).setOnClickListener(v -> cancel());
    }

    /**
     * The user left the auth page (return or back).
     */
    public void cancel() {
        authListener.onResult(answer(80200, "user cancelled"));
        finishAuthActivity();
    }

    /**
     * The SIM's number, or null when there is no China Telecom SIM (or the SDK was not initialised).
     */
    private String simNumber() {
        String number = System.getProperty("m4399.sim.number", "");
        String operator = System.getProperty("m4399.sim.operator", "");
        return appKey != null && number.length() >= 7
                && Arrays.asList("46003", "46005", "46011").contains(operator) ? number : null;
    }

    private static String answer(int result, String msg, Object... data) {
        try {
            JSONObject json = new JSONObject().put("result", result).put("msg", msg);
            if (data.length > 0) {
                JSONObject values = new JSONObject();
                for (int i = 0; i < data.length; i += 2) {
                    values.put((String) data[i], data[i + 1]);
                }
                json.put("data", values);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
