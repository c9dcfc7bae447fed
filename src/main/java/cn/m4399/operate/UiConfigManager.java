/*
 * Wraps a single GenAuthnHelper for the process, built from the context of the first getInstance
 * call; later contexts are ignored. setStartCallback and login pass the helper's listener results
 * on to the SDK's own callback types. setView hands the helper the page content, and dismiss
 * closes its auth activity. style is one UiStyle shared by all callers.
 */
package cn.m4399.operate;

import android.content.Context;
import android.view.View;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.cmic.gen.sdk.auth.GenLoginPageInListener;
import com.cmic.gen.sdk.auth.GenTokenListener;

import org.json.JSONObject;

/**
 * The China Mobile SDK's auth page: opens it, gives it its content and closes it.
 */
public class UiConfigManager {
    private static UiConfigManager instance;
    private final GenAuthnHelper sdk;
    private final UiStyle style = new UiStyle();

    private UiConfigManager(Context context) {
        sdk = GenAuthnHelper.getInstance(context);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized UiConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new UiConfigManager(context);
        }
        return instance;
    }

    public void setStartCallback(final ActivityStartCallback callback) {
        sdk.setPageInListener(new GenLoginPageInListener() {
            @Override
            public void onLoginPageInComplete(String resultCode, JSONObject json) {
                // The page's result code and JSON reach the callback unchanged.
                callback.onStart(resultCode, json);
            }
        });
    }

    public void login(String appId, String appKey, final ResponseCallback callback, int requestCode) {
        sdk.loginAuth(appId, appKey, new GenTokenListener() {
            @Override
            public void onGetTokenComplete(int code, JSONObject json) {
                // The token listener's code and JSON reach the callback unchanged.
                callback.onResult(code, json);
            }
        }, requestCode);
    }

    public void setView(View view) {
        sdk.setAuthContentView(view);
    }

    public void dismiss() {
        sdk.quitAuthActivity();
    }

    public GenAuthnHelper getSdk() {
        return sdk;
    }

    public UiStyle getStyle() {
        return style;
    }
}
