package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkClient;

import org.json.JSONException;

/**
 * Bridge for the maintenance page. It wraps actions with dim handling and forwards domain and
 * event reports to native code.
 */
class DialogJsInterface extends UserCenterJsInterface {
    final MaintainDialog maintainDialog;
    DialogJsInterface(MaintainDialog maintainDialog, Activity activity, AlWebView webView,
                      Dialog dialog, String url, ResultCallback4<Void> callback) {
        super(activity, webView, dialog, url, callback);
        this.maintainDialog = maintainDialog;
    }

    /**
     * Bridge methods are not called on the UI thread, so window flag changes are posted there. The
     * dim is cleared first and restored 1000 ms after the action returns, whatever the action did.
     * If super throws, the restore is still posted.
     */
    @JavascriptInterface
    @Override
    public void performAction(String jsonStr) throws JSONException {
        // Remove the dim behind the dialog while the action runs.
        this.maintainDialog.getOwnerActivity().runOnUiThread(new ClearFlagRunnable(this));
        try {
            super.performAction(jsonStr);
        } finally {
            // Restore the dim behind the dialog after 1 second.
            new Handler(Looper.getMainLooper()).postDelayed(new AddFlagRunnable(this), 1000);
        }
    }

    @JavascriptInterface
    @Override
    public void reportDomain(String domain, int time) {
        NetworkClient.getClient().reportHighError(domain, time);
    }

    @JavascriptInterface
    @Override
    public void forwardEvent(int code, String message) {
        StatsReporter.reportEvent(code, message);
    }
}
