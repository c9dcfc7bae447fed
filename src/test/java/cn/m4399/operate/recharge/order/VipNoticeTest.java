package cn.m4399.operate.recharge.order;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class VipNoticeTest extends OrderTestBase {
    // After a paid order the result page shows the server's follow-up coupon, then the VIP upgrade notice, read by its button.
    @Test
    public void paySuccessShowsFollowUpAndVipNotice() throws Exception {
        login();
        server.config.set("pay_vip_level", "1");
        server.config.set("vip_notice_cycle", "1");
        call("/standin/coupon?uid=10001&quota=5&min=10&group=followup&name=Bonus");
        String id = order("mark-v");
        pay(id, "paid");
        display(id);
        await(() -> showing("Bonus"));
        await(() -> shown("VipUpgradeDialog"));
        tap("See my VIP");
        await(() -> shown("ViceDialog"));
        assertTrue(server.state.table("vip_read").containsKey("10001"));
    }
}
