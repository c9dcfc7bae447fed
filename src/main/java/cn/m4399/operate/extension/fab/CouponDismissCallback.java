/*
 * When the coupon prompt is confirmed, opens a user center dialog at the cached coupon URL on the
 * controller's current activity. checkOrientationChanged is called, which may store the new
 * orientation and schedule a show.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.extension.index.UserCenterDialog;

class CouponDismissCallback implements FabPopups.DismissCallback {
    final CouponCallback callback;

    CouponDismissCallback(CouponCallback couponCallback) {
        callback = couponCallback;
    }

    @Override
    public void onConfirm() {
        new UserCenterDialog(callback.controller.getActivity(), callback.controller.getProvider().getCachedData().coupon.url,
                "", false, callback.controller.checkOrientationChanged()).show();
    }
}
