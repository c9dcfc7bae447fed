/*
 * Full-screen web page that exposes a JavaScript object named operateSDK. Its getUser method
 * returns the current user's uid and access token, plus the game's client id, as a JSON string.
 * The object is added before super.onViewCreated runs.
 */
package cn.m4399.operate.anti.heartbeat;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONException;
import org.json.JSONStringer;

public class BBSFragment extends HtmlFullScreenFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        webView.addJsInterface(new BBSJsInterface(), "operateSDK");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private static class BBSJsInterface {
        @JavascriptInterface
        public String getUser() {
            JSONStringer stringer = new JSONStringer();
            // If building the JSON throws, the page receives this empty string instead of an
            // object.
            String data = "";
            UserModel user = SdkFacade.getInstance().getUser();
            try {
                data = stringer.object()
                        .key("uid").value(user.uid)
                        .key("accessToken").value(user.accessToken)
                        .key("clientId").value(SdkFacade.getInstance().getCachedData().game.clientId)
                        .endObject().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }
    }


}
