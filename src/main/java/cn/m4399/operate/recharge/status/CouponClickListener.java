/*
 * Handles a tap on a coupon item's action button, choosing what happens from the coupon's button
 * function string and then reporting the click. "get_at_sdk" loads the coupon detail through
 * PayFollowUpModel and hands the result to CouponUseCallback, which restyles this same holder.
 * "exit" backs out of the activity held in PayStatusFactory.sActivityRef, and "get_at_gamebox"
 * opens the game box on this coupon. That reference is set by the complex success page before its
 * grids bind, and both cases skip the activity call when it is no longer alive.
 */
package cn.m4399.operate.recharge.status;

import android.view.View;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.StatKeyBuilder;
import cn.m4399.operate.support.app.AbsActivity;

class CouponClickListener implements View.OnClickListener {
    final PayFollowUpStatus.CouponInfo coupon;
    final PayStatusFactory.CouponViewHolder holder;

    CouponClickListener(PayStatusFactory.CouponViewHolder holder, PayFollowUpStatus.CouponInfo coupon) {
        this.holder = holder;
        this.coupon = coupon;
    }

    @Override
    public void onClick(final View v) {
        // Sent as the click's action: it stays "sdk" for every function except the game box one,
        // including unknown functions that do nothing else.
        String trace = "sdk";

        switch (coupon.button.func) {
            case "get_at_sdk":
                new PayFollowUpModel().loadCouponDetail(coupon.id, new CouponUseCallback(this));
                break;
            case "exit":
                AbsActivity activity = PayStatusFactory.sActivityRef.get();
                if (PackageChecker.isActivityAlive(activity)) {
                    activity.onBackPressed();
                }
                break;
            case "get_at_gamebox":
                AbsActivity anAty = PayStatusFactory.sActivityRef.get();
                if (PackageChecker.isActivityAlive(anAty)) {
                    new GameBoxLauncher()
                            .toCoupon(coupon.id)
                            .withTrace(new StatKeyBuilder()
                                    .appendSegment(ResHelper.getString(ResHelper.getStringId("m4399_ope_pay_success_complex_trace")))
                                    .appendSegment(ResHelper.getString(ResHelper.getStringId("m4399_ope_coupon_use_trace")))
                            )
                            .openOnUi(anAty);
                }
                trace = "box";
                break;
            default:
                break;
        }
        // The label is read from the button as it stands at tap time and sent with the coupon id
        // and action.
        PayStatusFactory.reportCouponClick(coupon.id, String.valueOf(holder.operation.getText()),
                trace);
    }
}
