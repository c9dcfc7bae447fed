/*
 * Checks that a coupon granted while the channel page is open, then chosen through the page's
 * coupon bridge, lowers the order's money on the server.
 */
package cn.m4399.operate.recharge.order;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.AppContext2;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.ResHelper;

import static org.junit.Assert.assertTrue;

public class CouponSelectorTest extends OrderTestBase {
    // A coupon got in the coupon list, then chosen in the selector, lowers what the order pays.
    @Test
    public void chosenCouponLowersThePay() throws Exception {
        login();
        server.config.set("pay_channels", "126");
        // A first coupon exists before the recharge, so the channel page has a coupon line to
        // open.
        call("/standin/coupon?uid=10001&quota=2&min=1");
        OperateCenter.getInstance().recharge(activity, new Order(6, "mark-c"), (s, c, m) -> { });
        page = started().get();
        page.findViewById(ResHelper.getViewId("m4399_ope_pay_coupon_line")).performClick();
        // Calls the web page's couponObtain through the bridge, which opens the coupon list
        // dialog.
        js("couponObtain", "{}");
        assertTrue(shown("CouponListDialog"));
        // A second coupon worth 3, with a minimum of 5, is granted after the page opened, and its
        // id is the one chosen.
        JSONObject coupon = call("/standin/coupon?uid=10001&quota=3&min=5");
        String chosen = coupon.getString("id");
        ShadowDialog.getLatestDialog().dismiss();
        // Selecting before the channel config knows the new coupon would find nothing.
        await(() -> AppContext2.getInstance().getChannelConfig().findCoupon(chosen) != null);
        js("couponSelector", new JSONObject().put("coupon_id", chosen).put("useAbleList", new JSONArray().put(coupon)).toString());
        // Once the coupon applies, the page shows 6 − 3 = 3.
        await(() -> showing("3"));
        tap("Pay now");
        await(() -> server.state.orders.values().stream().anyMatch(o -> chosen.equals(o.optString("coupon_id"))));
        // The server's order for the coupon has money 3.
        assertTrue(server.state.orders.values().stream().anyMatch(o -> chosen.equals(o.optString("coupon_id")) && o.optInt("money") == 3));
    }
}
