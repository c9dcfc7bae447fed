package cn.m4399.operate.recharge.order;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class LoginCouponTest extends OrderTestBase {
    // The login-time new-coupon popup; its "Get it" button closes it with the received toast.
    @Test
    public void loginCouponPopupGets() {
        server.config.set("login_coupon_quota", "5");
        login();
        await(() -> shown("CouponDialog"));
        click("Get it");
        assertEquals("Coupon received", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
