/*
 * Confirm action for a notice prompt. If the response's enterUc is true, it opens the user center
 * at url. Otherwise it opens the response's url in an external viewer; a missing enterUc reads as
 * false and takes the external path.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.StatsReporter;

class PromptActionCallback implements FabPopups.DismissCallback {
    final PromptCallback callback;
    final ApiResponse response;
    final String url;

    PromptActionCallback(PromptCallback promptCallback, ApiResponse response, String url) {
        callback = promptCallback;
        this.response = response;
        this.url = url;
    }

    @Override
    public void onConfirm() {
        StatsReporter.report(4);
        // 判断跳转个人中心或者浏览器
        if (response.getJson().optBoolean("enterUc")) {
            if (callback.controller.userCenterDialog != null) {
                // The existing dialog is marked as not loaded before showUserCenter decides
                // whether to reuse it.
                callback.controller.userCenterDialog.setEntryLoaded(false);
            }
            callback.controller.showUserCenter(url);
            if (url.contains("#/gift"))
                StatsReporter.report(152);
        } else {
            Intent toOutNet = new Intent();
            toOutNet.setAction("android.intent.action.VIEW");
            // The external path reads the url from the response again, under the same key.
            toOutNet.setData(Uri.parse(response.getJson().optString("url")));
            Activity activity = callback.controller.getActivity();
            if (activity != null) {
                try {
                    // If no app can handle the view intent, the exception is swallowed and nothing
                    // opens.
                    activity.startActivity(toOutNet);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
    }
}
