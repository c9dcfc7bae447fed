/*
 * Handles the complaint-info response, the last link after PromptCallback. A new message id
 * prompts once per fresh login. An id already seen only re-expands the ball while it has never
 * been clicked.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

class MessageCallback implements ResultCallback4<ApiResponse> {
    final FabController controller;

    MessageCallback(FabController fabController) {
        controller = fabController;
    }

    @Override
    public void onResult(AlResult<ApiResponse> result) {
        // Without a ball or on a failed request, nothing happens.
        if (controller.popup == null || !result.success()) return;

        String msgId = result.data().getJson().optString("id");
        // The prompt is skipped when one was already shown since the last fresh login or when the
        // id matches the stored one.
        if (controller.messageShown || new FabPrefs().isSameNewMsg(msgId)) {
            if (new FabPrefs().isBallUnclicked()) {
                controller.popup.setExpanded(true);
            }
            return;
        }

        FabPopups.Prompt prompt = new FabPopups.PromptBuilder()
                .setContent(ResHelper.getString(ResHelper.getStringId("m4399_ope_fab_msg_prompt")))
                .setCloseable(true)
                .setConfirmable(true)
                .build();
        controller.popup.setCallbacks(prompt, new MessageActionCallback(this, msgId));
        controller.popup.setExpanded(true);
        // Set only after the prompt is queued. update() clears it on a fresh login.
        controller.messageShown = true;
    }
}
