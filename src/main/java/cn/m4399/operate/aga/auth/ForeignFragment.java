/*
 * Shows a full-screen web page and exposes two JavaScript bridges to it. When the page calls
 * finishActivity, or sends one of three named signals through send, the fragment marks the user as
 * verified. On destroy it then refreshes the user through UserInfoCallback, which leads on to
 * AccountUpdateCallback, and reports AlResult.OK to any pending callback.
 */
package cn.m4399.operate.aga.auth;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ForeignFragment extends HtmlFullScreenFragment {

    /**
     * Set when the page reports an update or finishes; the user is reloaded on destroy
     */
    private boolean realNameVerified;

    @Keep
    private class ForeignJsInterface {
        @JavascriptInterface
        public void finishActivity(String s) {
            realNameVerified = true;
            ForeignFragment.this.finishActivity();
        }

        @JavascriptInterface
        public String device() {
            return SdkFacade.getInstance().getDeviceInfo();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Bridges are added before super.onViewCreated; the page reaches them under the names
        // android and AppBridge.
        webView.addJsInterface(new ForeignJsInterface(), "android");
        webView.addJsInterface(this, "AppBridge");

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (realNameVerified) {
            loadUserThenFinish();
        }
        super.onDestroy();
    }

    private void loadUserThenFinish() {
        SdkFacade.getInstance().refreshUser(new UserInfoCallback(this));
        // The pending callback gets AlResult.OK no matter how the user refresh turns out.
        if (SdkFacade.getInstance().getPendingCallback() != null) {
            SdkFacade.getInstance().getPendingCallback().onResult(AlResult.OK);
        }
    }

    @Keep
    @JavascriptInterface
    public void send(String message) {
        try {
            // A missing name yields an empty string, which matches no signal; malformed JSON is
            // only printed.
            String signal = new JSONObject(message).optString("name", "");
            if ("sec:abroad/realname/success".equals(signal)
                    || "sec:guardian/updated".equals(signal)
                    || "sec:realname/updated".equals(signal)) {
                realNameVerified = true;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
