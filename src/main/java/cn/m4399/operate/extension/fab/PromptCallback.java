/*
 * Handles the notice response. It always starts the message request first, then queues a notice
 * prompt unless FabPrefs reports this notice time as already marked.
 */
package cn.m4399.operate.extension.fab;

import android.text.TextUtils;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

class PromptCallback implements ResultCallback4<ApiResponse> {
    final FabController controller;

    PromptCallback(FabController fabController) {
        controller = fabController;
    }

    @Override
    public void onResult(AlResult<ApiResponse> result) {
        // Called before the success check, so the message request is sent even when this request
        // failed.
        controller.fetchInfo();
        if (!result.success()) return;
        ApiResponse response = result.data();

        // The marking call runs before the popup check, so it happens even when no ball exists. A
        // true result means no prompt.
        boolean marked = new FabPrefs().checkAndMarkPromptNotice(response.getJson().optString("time"));
        if (controller.popup == null || marked) return;

        String url = response.getJson().optString("url");
        // An empty url skips both this stat and, below, the close option.
        if (!TextUtils.isEmpty(url) && url.contains("#/gift"))
            StatsReporter.report(153);
        // The prompt is closeable only when a url is present. It is always confirmable.
        FabPopups.Prompt prompt = new FabPopups.PromptBuilder()
                .setTitle(response.getJson().optString("title"))
                .setContent(response.getJson().optString("content"))
                .setCloseable(!TextUtils.isEmpty(url))
                .setConfirmable(true)
                .build();
        controller.popup.setCallbacks(prompt, new PromptActionCallback(this, response, url));
    }
}
