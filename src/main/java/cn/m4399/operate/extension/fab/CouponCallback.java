/*
 * Handles the coupon-status response. On the first response with code 200 it puts a closeable
 * prompt on the floating ball showing the remaining minutes. It then moves on to the notice
 * request, so the coupon, notice and message requests run as one chain. The shared controller
 * fields couponShown and popup carry the state between these calls.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpResponse;

class CouponCallback implements ResultCallback4<HttpResponse> {
    final FabController controller;

    CouponCallback(FabController fabController) {
        controller = fabController;
    }

    @Override
    public void onResult(AlResult<HttpResponse> result) {
        // couponShown limits the prompt to once until update() resets it on a fresh login. A
        // missing body or any code other than 200 skips straight to fetchNotice.
        if (result.data() != null && result.data().getBodyJson() != null
                && result.data().getBodyJson().optInt("code", 0) == 200
                && !controller.couponShown) {

            // The flag is set before the popup check, so a response that arrives while no ball
            // exists still uses up the single prompt.
            controller.couponShown = true;
            int remains = controller.getProvider().getSession().remainingSeconds();
            // This early return also skips fetchNotice, so the notice and message requests are not
            // sent on this path.
            if (controller.popup == null) return;
            // Integer division truncates: 150 seconds gives 2, and 45 seconds gives 0, which the
            // next line raises to 1.
            int mins = remains / 60;
            mins = mins == 0 ? 1 : mins;  // 不足一分钟提示也是一分钟
            // The receive text is chosen only when exactly zero seconds remain; any positive value
            // gets the formatted minutes text.
            String hint = remains == 0 ?
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_fab_delay_coupon_receive")) :
                    ResHelper.getFormattedStringById(ResHelper.getStringId("m4399_ope_fab_delay_prompt"),
                            new Object[]{mins});
            FabPopups.Prompt prompt = new FabPopups.PromptBuilder()
                    .setContent(hint)
                    .setCloseable(true)
                    .build();
            controller.popup.setCallbacks(prompt, new CouponDismissCallback(this));
        }
        controller.fetchNotice();
    }
}
