/*
 * Full-screen web page that exposes a JavaScript object named clientNegotiation. Its getClient
 * method returns a JSON description of the client: platform, device model, OS release, SDK name
 * and version, app id, app version, and a supportForeignUser flag set to true. The object is added
 * before super.onViewCreated runs.
 */
package cn.m4399.operate.anti.heartbeat;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.SdkFacade;

import org.json.JSONException;
import org.json.JSONStringer;

public class UCFragment extends HtmlFullScreenFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        webView.addJsInterface(new Negotiation(), "clientNegotiation");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private static class Negotiation {

        @JavascriptInterface
        public String getClient() {
            JSONStringer stringer = new JSONStringer();
            try {
                return stringer.object()
                        .key("platform").value("Android")
                        .key("model").value(Build.MODEL)
                        .key("version").value(Build.VERSION.RELEASE)
                        .key("sdkName").value("op")
                        .key("sdkVersion").value(SdkFacade.getSdkVersion())
                        .key("appId").value(SdkFacade.getInstance().getCachedData().game.clientId)
                        .key("appVersion").value(AppUtils.getVersionName())
                        .key("supportForeignUser").value(true)
                        .endObject().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only when building the JSON throws; the page then gets an empty JSON object.
            return "{}";
        }
    }

}
