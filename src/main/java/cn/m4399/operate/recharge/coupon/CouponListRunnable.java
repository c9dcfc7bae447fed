/*
 * Posted to the UI thread by the selector page's couponObtain call, it opens a coupon list dialog
 * for the cached coupon URL with the page's JSON, then attaches a listener that refreshes the
 * selector page when that list closes.
 */
package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.provider.SdkFacade;

class CouponListRunnable implements Runnable {
    final String json;
    final CouponSelectorDialog.CouponSelectorJsInterface jsInterface;

    CouponListRunnable(CouponSelectorDialog.CouponSelectorJsInterface csji, String s) {
        jsInterface = csji;
        json = s;
    }

    @Override
    public void run() {
        final CouponListDialog couponList = new CouponListDialog(jsInterface.activity,
                SdkFacade.getInstance().getCachedData().coupon.url, false, json, true);
        couponList.show();
        couponList.setOnDismissListener(new CouponListDismissListener(this));
    }
}
