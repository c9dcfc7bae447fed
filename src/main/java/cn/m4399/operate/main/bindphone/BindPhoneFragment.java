/*
 * Full-screen web page for binding a phone that hands itself to BindPhoneJsBridge under the name
 * bindPhoneCallback, so the page can report a code and message. The page may store a result with
 * result(), or store it and close with onResult(). On destroy the stored result goes to the SDK's
 * result listener and the configured orientation is restored.
 */
package cn.m4399.operate.main.bindphone;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.SdkFacade;

public class BindPhoneFragment extends HtmlFullScreenFragment {
    static final int BIND_PHONE_REQUEST = 201;

    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_FAILED = 2;
    private static final int RESULT_CANCELLED = -2;

    /**
     * Defaults to cancelled with the cancel text, so closing without any call from the page
     * reports a cancel.
     */
    private int resultCode = RESULT_CANCELLED;
    private String resultMessage = ResHelper.getString(ResHelper.getStringId("m4399_ope_bind_phone_cancel_bind"));

    @Override
    public void onDestroy() {
        OpeResultListener bpListener = SdkFacade.getInstance().getResultListener();

        // Maps page codes to listener codes: cancelled (-2) becomes 1, success (1) and failure (2)
        // both become 0, and any other value passes through unchanged, e.g. 3 stays 3.
        if (resultCode == RESULT_CANCELLED) {
            bpListener.onResult(1, resultMessage);
        } else if (resultCode == RESULT_SUCCESS || resultCode == RESULT_FAILED) {
            bpListener.onResult(0, resultMessage);
        } else {
            bpListener.onResult(resultCode, resultMessage);
        }

        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        BindPhoneJsBridge.register(this, "bindPhoneCallback");

        // Force to vertical screen.
        setOrientation(Configuration.ORIENTATION_PORTRAIT);
        super.onViewCreated(view, savedInstanceState);
    }

    @JavascriptInterface
    @Keep
    public void onResult(int code, String message) {
        resultCode = code;
        resultMessage = message;

        finishActivity();
    }

    /**
     * Stores without closing, so the last stored values are what onDestroy later reports.
     */
    @JavascriptInterface
    @Keep
    public void result(int code, String message) {
        resultCode = code;
        resultMessage = message;
    }
}
