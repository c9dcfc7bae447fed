package cn.m4399.operate.recharge.order;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.m4399.operate.AppContext2;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayParams;
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.recharge.order.history.OrderDbModel;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.support.app.AbsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderHistoryTest extends SdkTestBase {
    private final List<String> delivered = new ArrayList<>();
    private Activity page;

    @After
    public void endRecharge() {
        AppContext2.getInstance().cancelRecharge();
    }

    // J9: an order the server marks paid reaches the game's delivering listener once.
    @Test
    public void paidOrderIsDeliveredOnce() throws Exception {
        init("example-game");
        SingleGame.setDeliveringGoodsListener(order -> delivered.add(order.toString()));
        login();
        String id = order("mark-9");
        pay(id, "paid");
        WebView web = (WebView) views().stream().filter(v -> v instanceof WebView && v.isShown()).findFirst().get();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://x/pay.html?ac=display&order=" + id);
        await(() -> delivered.size() == 1);
        long end = System.currentTimeMillis() + 7000;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(1, delivered.size());
    }

    // J7: the FAQ's order history repairs the paid order away and keeps the unpaid one listed.
    @Test
    public void historyListsUnpaidOrdersAndRepairsPaidOnes() throws Exception {
        login();
        String unpaid = order("mark-b");
        AppContext2.getInstance().cancelRecharge();
        String paid = order("mark-a");
        AppContext2.getInstance().cancelRecharge();
        pay(paid, "paid");
        FaqFragment.show8((AbsActivity) page);
        await(() -> views().stream().anyMatch(v -> v instanceof TextView && v.isShown() && "Orders".contentEquals(((TextView) v).getText())));
        tap("Orders");
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("found paid"));
        OrderDbModel[] listed = AppContext2.getInstance().getOrderHistory().getDeliveringOrders();
        assertTrue(Arrays.stream(listed).anyMatch(o -> o.payId.equals(unpaid)) && Arrays.stream(listed).noneMatch(o -> o.payId.equals(paid)));
    }

    // Store rules: a delivered order leaves the undelivered list; an unpaid end reopens it; the lifetime drops old orders.
    @Test
    public void storeKeepsUndeliveredOrdersWithinLifetime() {
        login();
        order("mark-r");
        OrderHistoryStore store = new OrderHistoryStore("10001", 24);
        PayParams order = PayParams.of(new Order(6, "mark-s"));
        order.setOrderId("s1");
        store.addOrder(order);
        assertEquals(1, store.getDeliveringOrders().length);
        store.markAsDelivered(order);
        assertEquals(0, store.getDeliveringOrders().length);
        store.updateOrderStatus("s1", 6, "");
        assertEquals(3, store.getDeliveringOrders()[0].status);
        long end = System.currentTimeMillis() + 5;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(0, new OrderHistoryStore("10001", 0).getDeliveringOrders().length);
    }

    /** Starts a web-channel recharge and taps pay; the server's new order id. */
    private String order(String mark) {
        server.config.set("pay_channels", "126");
        OperateCenter.getInstance().recharge(activity, new Order(6, mark), (s, c, m) -> { });
        page = started();
        tap("Pay now");
        await(() -> views().stream().anyMatch(v -> v instanceof WebView && v.isShown()));
        return String.valueOf(server.state.orders.keySet().stream().mapToInt(Integer::parseInt).max().getAsInt());
    }

    private static void pay(String order, String status) throws Exception {
        new java.net.URL(server.baseUrl() + "/standin/pay?order=" + order + "&status=" + status).openStream().close();
    }

    private void login() {
        if (calls.isEmpty()) {
            init("example-game");
        }
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, r -> { });
        await(() -> shown("AgreementDialog") || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        if (shown("AgreementDialog")) {
            click("Agree");
        }
        Activity page = started();
        WebView web = (WebView) views().stream().filter(v -> v instanceof WebView).findFirst().get();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://m.api.example/openapi/oauth-callback.html?username=player1&password=pass111");
        await(() -> "10001".equals(OperateCenter.getInstance().getCurrentAccount().getUid()));
        page.finish();
    }

    /** Taps the newest view showing the text. */
    private static void tap(String text) {
        List<View> views = views();
        java.util.Collections.reverse(views);
        for (View v : views) {
            if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
                while (!v.isClickable()) {
                    v = (View) v.getParent();
                }
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    private static Activity started() {
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && intent[0].getComponent() != null);
        try {
            return Robolectric.buildActivity(Class.forName(intent[0].getComponent().getClassName())
                    .asSubclass(Activity.class), intent[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static List<View> views() {
        List<View> views = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        for (int i = 0; i < views.size(); i++) {
            for (int c = 0; views.get(i) instanceof ViewGroup && c < ((ViewGroup) views.get(i)).getChildCount(); c++) {
                views.add(((ViewGroup) views.get(i)).getChildAt(c));
            }
        }
        return views;
    }
}
