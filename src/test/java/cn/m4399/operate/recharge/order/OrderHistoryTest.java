/*
 * Tests the delivery of paid orders and the order history. Orders are made through OrderTestBase's
 * web-channel helpers and marked paid through the test server, and the results are checked on the
 * delivering listener, on the FAQ order list and its clipboard copy, and on OrderHistoryStore
 * directly.
 */
package cn.m4399.operate.recharge.order;

import android.content.ClipboardManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.m4399.operate.AppContext2;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayParams;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.recharge.order.history.OrderDbModel;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.support.app.AbsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OrderHistoryTest extends OrderTestBase {
    /**
     * Collects each order the SDK hands to the game's delivering listener.
     */
    private final List<String> delivered = new ArrayList<>();

    // An order the server marks paid reaches the game's delivering listener once.
    @Test
    public void paidOrderIsDeliveredOnce() throws Exception {
        init("example-game");
        SingleGame.setDeliveringGoodsListener(order -> delivered.add(order.toString()));
        login();
        // Creates a web-channel order and returns the server's id for it.
        String id = order("mark-9");
        pay(id, "paid");
        // The status check that display triggers is what leads to delivery.
        display(id);
        await(() -> delivered.size() == 1);
        // Waits seven more seconds to show that no second delivery follows.
        long end = System.currentTimeMillis() + 7000;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(1, delivered.size());
    }

    // The FAQ's order history repairs the paid order away and keeps the unpaid one listed; a long press copies its pay id.
    @Test
    public void historyListsUnpaidOrdersAndRepairsPaidOnes() throws Exception {
        login();
        // Each order's recharge is cancelled before the next one, or the second call would be
        // refused as running.
        String unpaid = order("mark-b");
        AppContext2.getInstance().cancelRecharge();
        String paid = order("mark-a");
        AppContext2.getInstance().cancelRecharge();
        pay(paid, "paid");
        // Opens the FAQ on the recharge page that order() kept in page.
        FaqFragment.show((AbsActivity) page);
        await(() -> showing("Orders"));
        tap("Orders");
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("found paid"));
        OrderDbModel[] listed = AppContext2.getInstance().getOrderHistory().getDeliveringOrders();
        // After the repair, the unpaid order stays in the history and the paid one is gone.
        assertTrue(Arrays.stream(listed).anyMatch(o -> o.payId.equals(unpaid)) && Arrays.stream(listed).noneMatch(o -> o.payId.equals(paid)));
        // Finds the row showing the unpaid id and climbs to the direct child of the ListView,
        // which is the row that takes long presses.
        View row = views().stream().filter(v -> v instanceof TextView && v.isShown() && unpaid.contentEquals(((TextView) v).getText())).findFirst().get();
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        assertEquals(unpaid, activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // The footer under the rows is no order: a long press on it copies nothing.
        ListView list = (ListView) row.getParent();
        // Pressing the last child leaves the clipboard still holding the unpaid id.
        list.getChildAt(list.getChildCount() - 1).performLongClick();
        assertEquals(unpaid, activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    // Store rules: a delivered order leaves the undelivered list; an unpaid end reopens it; the lifetime drops old orders.
    @Test
    public void storeKeepsUndeliveredOrdersWithinLifetime() {
        login();
        order("mark-r");
        // A store for uid 10001 with a lifetime of 24. The order added below makes it the only
        // undelivered order.
        OrderHistoryStore store = new OrderHistoryStore("10001", 24);
        PayParams order = PayParams.of(new Order(6, "mark-s"));
        order.setOrderId("s1");
        store.addOrder(order);
        assertEquals(1, store.getDeliveringOrders().length);
        store.markAsDelivered(order);
        assertEquals(0, store.getDeliveringOrders().length);
        // After this update, the s1 entry is listed again with status 3.
        store.updateOrderStatus("s1", 6, "");
        assertEquals(3, store.getDeliveringOrders()[0].status);
        // Waits five milliseconds so that a store opened with lifetime 0 counts every order as
        // expired and lists none.
        long end = System.currentTimeMillis() + 5;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(0, new OrderHistoryStore("10001", 0).getDeliveringOrders().length);
    }
}
