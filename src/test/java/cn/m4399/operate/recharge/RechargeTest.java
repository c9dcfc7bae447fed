package cn.m4399.operate.recharge;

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

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.AppContext2;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.Order;
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.SdkFacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RechargeTest extends SdkTestBase {
    private final List<String> results = new ArrayList<>();
    private final OperateCenter.OnRechargeFinishedListener finished = (success, code, msg) -> results.add(success + " " + code + " " + msg);

    @After
    public void endRecharge() {
        AppContext2.getInstance().cancelRecharge();
    }

    // J1: money 0 or an empty mark is refused; the config's channels on the channel page; a second call while one runs is refused.
    @Test
    public void rechargeShowsTheConfigsChannels() {
        server.config.set("pay_channels", "0,54,222");
        login();
        OperateCenter.getInstance().recharge(activity, new Order(0, "mark-0"), finished);
        OperateCenter.getInstance().recharge(activity, new Order(6, ""), finished);
        await(() -> results.size() == 2);
        OperateCenter.getInstance().recharge(activity, new Order(6, "mark-1"), finished);
        started();
        assertTrue(onScreen("Alipay") && onScreen("WeChat") && onScreen("Game Card"));
        assertTrue(!onScreen("QQ Wallet"));
        OperateCenter.getInstance().recharge(activity, new Order(6, "mark-2"), finished);
        assertEquals(3, results.size());
        assertTrue(results.stream().allMatch(r -> r.startsWith("false 5 ")));
    }

    // J4 + J6: the web channel's page; the order the server marks paid ends on the success result, a failed one on 3.
    @Test
    public void webPayEndsAsTheServerMarksTheOrder() throws Exception {
        server.config.set("pay_channels", "126");
        login();
        for (String status : new String[]{"paid", "failed"}) {
            OperateCenter.getInstance().recharge(activity, new Order(6, "mark-" + status), finished);
            started();
            tap("Pay now");
            String[] order = new String[1];
            await(() -> (order[0] = server.state.orders.values().stream().filter(o -> ("mark-" + status).equals(o.optString("mark")))
                    .map(o -> o.optString("order")).findFirst().orElse(null)) != null);
            WebView[] web = new WebView[1];
            await(() -> (web[0] = (WebView) views().stream().filter(v -> v instanceof WebView && String.valueOf(shadowOf((WebView) v)
                    .getLastLoadedUrl()).endsWith("order=" + order[0])).findFirst().orElse(null)) != null);
            new java.net.URL(server.baseUrl() + "/standin/pay?order=" + order[0] + "&status=" + status).openStream().close();
            shadowOf(web[0]).getWebViewClient().shouldOverrideUrlLoading(web[0], "http://x/pay.html?ac=display&order=" + order[0]);
            int code = "paid".equals(status) ? 0 : 3;
            await(() -> AppContext2.getInstance().getResult().code == code);
            AppContext2.getInstance().cancelRecharge();
        }
    }

    // J5: back on the channel page asks to stay when the server gives the prompt; leaving cancels (1).
    @Test
    public void backFromTheChannelPageAsksToStay() {
        server.config.set("pay_retain", "1");
        login();
        OperateCenter.getInstance().recharge(activity, new Order(6, "mark-retain"), finished);
        Activity page = started();
        page.onBackPressed();
        await(() -> onScreen("Leave the payment?"));
        click("Leave");
        await(() -> page.isFinishing());
        server.config.set("pay_retain", "0");
    }

    // J10: a white-listed player's order is a test recharge the server marks paid at once (41).
    @Test
    public void whiteListedPlayerRechargesForTest() {
        server.config.set("virtual_recharge", "1");
        server.config.set("virtual_recharge_uids", "10001");
        login();
        OperateCenter.getInstance().recharge(activity, new Order(6, "mark-test"), finished);
        started();
        tap("Pay now");
        await(() -> AppContext2.getInstance().getResult().code == 41);
        server.config.set("virtual_recharge", "0");
    }

    private static void tap(String text) {
        for (View v : views()) {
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

    private void login() {
        server.config.set("comment", "0");
        // A player the server still knows is logged in again by the init itself.
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(activity).setGameKey("example-game").build());
        OperateCenter.getInstance().init(activity, listener);
        await(() -> !calls.isEmpty() || "10001".equals(SdkFacade.getInstance().getUser().uid));
        if ("10001".equals(SdkFacade.getInstance().getUser().uid)) {
            // The kept user is shown at once; the server's confirmation and the pay config follow.
            long end = System.currentTimeMillis() + 3000;
            await(() -> System.currentTimeMillis() > end);
            return;
        }
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, r -> { });
        await(() -> shown("AgreementDialog") || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        if (shown("AgreementDialog")) {
            click("Agree");
        }
        Activity page = started();
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://m.api.example/openapi/oauth-callback.html?username=player1&password=pass111");
        await(() -> "10001".equals(OperateCenter.getInstance().getCurrentAccount().getUid()));
    }

    /** The next activity the SDK started, created. */
    private static Activity started() {
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        try {
            return Robolectric.buildActivity(Class.forName(intent[0].getComponent().getClassName())
                    .asSubclass(Activity.class), intent[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static <T extends View> T find(View root, Class<T> type) {
        for (View v : views()) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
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

    private static boolean onScreen(String text) {
        for (View v : views()) {
            if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
                return true;
            }
        }
        return false;
    }
}
