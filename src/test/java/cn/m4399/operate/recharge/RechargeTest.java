/*
 * Runs the recharge flows end to end under Robolectric: each test sets the test server's config
 * keys, logs the player in, calls recharge and then works the pages through the windows' views. It
 * checks the strings the listener collects in results, the result code AppContext2 records, or the
 * orders the server has stored. The helpers build a breadth-first list of every window's views,
 * tap the first shown TextView with a given text by climbing to a clickable ancestor, and log in
 * either through the player the init restores or through the login page's WebView callback.
 * endRecharge runs after each test so that no recharge or cloud mode carries into the next one.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.m4399.operate.AppContext2;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.Order;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.SdkFacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RechargeTest extends SdkTestBase {
    /**
     * Each listener call adds "success code msg", so tests count the calls and check the code by
     * its prefix.
     */
    private final List<String> results = new ArrayList<>();
    private final OperateCenter.OnRechargeFinishedListener finished = (success, code, msg) -> results.add(success + " " + code + " " + msg);

    @After
    public void endRecharge() {
        // The SDK keeps the running recharge between test methods. Without this, the next test's
        // first recharge would be refused as one already running.
        AppContext2.getInstance().cancelRecharge();
        // A paid order's result page sets the cloud mode, which sends later orders to the cloud pay URL until the user centre opens.
        AppContext2.getInstance().setCloudPay(false);
    }

    // Money 0 or an empty mark is refused; the config's channels on the channel page; a second call while one runs is refused.
    @Test
    public void rechargeShowsTheConfigsChannels() {
        // These are three channel ids. The page must show exactly the three channel names asserted
        // below, and QQ Wallet must not appear.
        server.config.set("pay_channels", "0,54,222");
        login();
        // A money of 0 here and an empty mark on the next line are refused before any page opens,
        // and each adds one result, so the test waits for two.
        OperateCenter.getInstance().recharge(activity, new Order(0, "mark-0"), finished);
        OperateCenter.getInstance().recharge(activity, new Order(6, ""), finished);
        await(() -> results.size() == 2);
        OperateCenter.getInstance().recharge(activity, new Order(6, "mark-1"), finished);
        started();
        assertTrue(onScreen("Alipay") && onScreen("WeChat") && onScreen("Game Card"));
        assertTrue(!onScreen("QQ Wallet"));
        // A fourth call while the channel page is open is refused. The count is checked with no
        // await, so this refusal must reach the listener during the call.
        OperateCenter.getInstance().recharge(activity, new Order(6, "mark-2"), finished);
        assertEquals(3, results.size());
        // The valid order is still open and adds no result, so all three entries are refusals with
        // code 5.
        assertTrue(results.stream().allMatch(r -> r.startsWith("false 5 ")));
    }

    // The web channel's page; the order the server marks paid ends on the success result, a failed one on 3.
    @Test
    public void webPayEndsAsTheServerMarksTheOrder() throws Exception {
        server.config.set("pay_channels", "126");
        login();
        // Both rounds run the same flow, and only the status the server sets differs.
        for (String status : new String[]{"paid", "failed"}) {
            OperateCenter.getInstance().recharge(activity, new Order(6, "mark-" + status), finished);
            started();
            tap("Pay now");
            // One-element arrays let the await lambdas hand the found value out, because captured
            // locals must be effectively final.
            String[] order = new String[1];
            // Polls the server's stored orders for the one whose mark matches this round and takes
            // its order id.
            await(() -> (order[0] = server.state.orders.values().stream().filter(o -> ("mark-" + status).equals(o.optString("mark")))
                    .map(o -> o.optString("order")).findFirst().orElse(null)) != null);
            WebView[] web = new WebView[1];
            // Matches on the URL ending in order=<id>, so an earlier round's pay page is not
            // picked.
            await(() -> (web[0] = (WebView) views().stream().filter(v -> v instanceof WebView && String.valueOf(shadowOf((WebView) v)
                    .getLastLoadedUrl()).endsWith("order=" + order[0])).findFirst().orElse(null)) != null);
            // A GET to the server sets this order's status before the SDK asks for it.
            new java.net.URL(server.baseUrl() + "/standin/pay?order=" + order[0] + "&status=" + status).openStream().close();
            // Acts as if the pay page had navigated to its ac=display URL, which makes the SDK
            // check the order's status.
            shadowOf(web[0]).getWebViewClient().shouldOverrideUrlLoading(web[0], "http://x/pay.html?ac=display&order=" + order[0]);
            // For example, "paid" expects result code 0 and "failed" expects 3.
            int code = "paid".equals(status) ? 0 : 3;
            await(() -> AppContext2.getInstance().getResult().code == code);
            // Ends the first round's recharge so the second round's call is not refused as
            // running.
            AppContext2.getInstance().cancelRecharge();
        }
    }

    // Card: a serial of the wrong length is refused with no order; a right one creates the card order, whose page error is a failure (3).
    @Test
    public void cardPayChecksTheCardThenCreatesTheOrder() {
        // Only the card channel is offered, and the card amounts include the order's 6.
        server.config.set("pay_channels", "222");
        server.config.set("pay_card_money", "6,10");
        login();
        OperateCenter.getInstance().recharge(activity, new Order(6, "mark-card"), finished);
        // The started page is kept so its serial and code fields can be filled.
        Activity page = started().get();
        tap("Next");
        // The first serial has 15 digits and is refused; the second has 16. The code field always
        // gets 16 digits.
        for (String serial : new String[]{"123456789012345", "1234567890123456"}) {
            // Advances the main looper by three seconds so delayed work from the previous round
            // runs before the fields are refilled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            ((TextView) page.findViewById(ResHelper.getViewId("m4399_ope_pay_card_serial"))).setText(serial);
            ((TextView) page.findViewById(ResHelper.getViewId("m4399_ope_pay_card_code"))).setText("1234567890123456");
            tap("Confirm");
            click("Continue");
        }
        // The latest toast is still the refusal from the 15-digit round, so the 16-digit round
        // showed no newer toast.
        assertEquals("Game Card: the serial has 16 digits and the password 16", ShadowToast.getTextOfLatestToast());
        await(() -> server.state.orders.values().stream().anyMatch(o -> "mark-card".equals(o.optString("mark"))));
        // Exactly one card order exists for the mark, so the refused serial created none.
        assertEquals(1, server.state.orders.values().stream().filter(o -> "mark-card".equals(o.optString("mark"))
                && o.optBoolean("card") && "222".equals(o.optString("pay_type"))).count());
        WebView[] web = new WebView[1];
        // The card page's own WebView: the login page's stays in the window list and may come first.
        await(() -> (web[0] = (WebView) views().stream().filter(v -> v instanceof WebView && String.valueOf(shadowOf((WebView) v)
                .getLastLoadedUrl()).contains("/standin/paypage")).findFirst().orElse(null)) != null);
        // An error=1 URL ends the page as a failure. The expected message shows that msg is
        // decoded, with "+" read as a space.
        shadowOf(web[0]).getWebViewClient().shouldOverrideUrlLoading(web[0], "http://x/pay.html?error=1&msg=Card+used");
        await(() -> AppContext2.getInstance().getResult().code == 3);
        assertEquals("Card used", AppContext2.getInstance().getResult().message);
    }

    // Balance (77): the server pays the order from a balance that covers it (0, balance lowered), else refuses with its message (3).
    @Test
    public void balancePaysWhatItCovers() {
        // The balance is 50 and the order is 6.
        server.config.set("pay_channels", "77").set("pay_balance", "50");
        login();
        OperateCenter.getInstance().recharge(activity, new Order(6, "mark-balance"), finished);
        started();
        tap("Pay now");
        await(() -> AppContext2.getInstance().getResult().code == 0);
        // 50 − 6 leaves 44, which the server stores as "44.0".
        assertEquals("44.0", server.config.get("pay_balance", ""));
        AppContext2.getInstance().cancelRecharge();
        // A balance of 3 is below the order's 6, so this round is refused.
        server.config.set("pay_balance", "3");
        OperateCenter.getInstance().recharge(activity, new Order(6, "mark-balance-low"), finished);
        started();
        tap("Pay now");
        await(() -> AppContext2.getInstance().getResult().code == 3);
        assertEquals("The balance does not cover the order", AppContext2.getInstance().getResult().message);
    }

    // Captcha: an unusual request asks for the drawn code; a wrong one gets the server's message, the right one lets the order go on.
    @Test
    public void unusualRequestGoesOnAfterTheCaptcha() {
        // Turns the captcha on and sets 4321 as the right code.
        server.config.set("pay_channels", "126").set("pay_captcha", "1").set("pay_captcha_code", "4321");
        login();
        OperateCenter.getInstance().recharge(activity, new Order(6, "mark-captcha"), finished);
        started();
        tap("Pay now");
        // Looks up the captcha input's view id by its resource name.
        int input = ResHelper.getViewId("m4399_ope_pay_captcha_edt");
        await(() -> onScreen("OK"));
        ((TextView) views().stream().filter(v -> v.getId() == input).findFirst().get()).setText("1111");
        tap("OK");
        // After the wrong code the dialog stays, with the server's message shown and OK still
        // present.
        await(() -> onScreen("Wrong captcha") && onScreen("OK"));
        ((TextView) views().stream().filter(v -> v.getId() == input).findFirst().get()).setText("4321");
        tap("OK");
        // With the right code the flow reaches the pay page in a WebView.
        await(() -> views().stream().anyMatch(v -> v instanceof WebView
                && String.valueOf(shadowOf((WebView) v).getLastLoadedUrl()).contains("/standin/paypage")));
        server.config.set("pay_captcha", "0");
    }

    // Cloud recharge: the cloud-game host's properties load the player and open the channel page for the order.
    @Test
    public void cloudRechargeOpensTheChannelPage() {
        login();
        // The properties stand for what the cloud-game host passes in. state is copied from the
        // user that login produced.
        Map<String, String> properties = new HashMap<>();
        properties.put("money", "6");
        properties.put("mark", "mark-cloud");
        properties.put("state", SdkFacade.getInstance().getUser().state);
        properties.put("uid", "10001");
        properties.put("server_id", "1");
        properties.put("device", "{\"DEVICE_MODEL\":\"test\"}");
        AppContext2.getInstance().rechargeByCloud(activity, properties, finished);
        started();
        // The order AppContext2 holds carries the mark given in the properties.
        assertTrue(onScreen("Pay now") && "mark-cloud".equals(AppContext2.getInstance().getOrder().order.mark()));
    }

    // Coupon-only: a coupon covering the money is chosen at once; the order is a coupon order, paid (0).
    @Test
    public void couponCoveringTheMoneyPaysTheOrder() throws Exception {
        server.config.set("pay_channels", "0");
        login();
        // Grants uid 10001 a coupon worth 10 with a minimum of 1, which covers the order's 6.
        new java.net.URL(server.baseUrl() + "/standin/coupon?uid=10001&quota=10&min=1").openStream().close();
        OperateCenter.getInstance().recharge(activity, new Order(6, "mark-coupon"), finished);
        started();
        tap("Pay now");
        await(() -> AppContext2.getInstance().getResult().code == 0);
        // The stored order has money 0 and a coupon_id, and the server marked it paid.
        assertTrue(server.state.orders.values().stream().anyMatch(o -> "mark-coupon".equals(o.optString("mark"))
                && o.optInt("money") == 0 && o.has("coupon_id") && "paid".equals(o.optString("status"))));
    }

    // Back on the channel page asks to stay when the server gives the prompt; leaving cancels (1).
    @Test
    public void backFromTheChannelPageAsksToStay() {
        // With this key set, the server gives the prompt shown on back.
        server.config.set("pay_retain", "1");
        login();
        OperateCenter.getInstance().recharge(activity, new Order(6, "mark-retain"), finished);
        Activity page = started().get();
        page.onBackPressed();
        await(() -> onScreen("Leave the payment?"));
        click("Leave");
        // Choosing Leave finishes the channel page.
        await(() -> page.isFinishing());
        server.config.set("pay_retain", "0");
    }

    // A white-listed player's order is a test recharge the server marks paid at once (41).
    @Test
    public void whiteListedPlayerRechargesForTest() {
        server.config.set("virtual_recharge", "1");
        // 10001 is the uid that login ends with, so this player is on the list.
        server.config.set("virtual_recharge_uids", "10001");
        login();
        OperateCenter.getInstance().recharge(activity, new Order(6, "mark-test"), finished);
        started();
        tap("Pay now");
        await(() -> AppContext2.getInstance().getResult().code == 41);
        server.config.set("virtual_recharge", "0");
    }

    /**
     * Walks views() in breadth-first order and clicks the first shown TextView whose text matches.
     * It then climbs parents until it finds a clickable one, because the label itself is often not
     * clickable.
     */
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

    /**
     * Turns comment off, sets the game key and runs init. It then waits until the init listener
     * has been called or uid 10001 has been restored.
     */
    private void login() {
        server.config.set("comment", "0");
        // A player the server still knows is logged in again by the init itself.
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(activity).setGameKey("example-game").build());
        OperateCenter.getInstance().init(activity, listener);
        await(() -> !calls.isEmpty() || "10001".equals(SdkFacade.getInstance().getUser().uid));
        if ("10001".equals(SdkFacade.getInstance().getUser().uid)) {
            // The kept user is shown at once; the server's confirmation and the pay config follow.
            long end = System.currentTimeMillis() + 3000;
            // Waits three seconds of real time for the server's confirmation and the pay config to
            // arrive.
            await(() -> System.currentTimeMillis() > end);
            return;
        }
        // Otherwise it opens the login. An agreement dialog may come first, and must be agreed
        // before the login page starts.
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, r -> { });
        await(() -> shown("AgreementDialog") || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        if (shown("AgreementDialog")) {
            click("Agree");
        }
        Activity page = started().get();
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        // The WebView client reads the credentials from this callback URL and logs the player in.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://m.api.example/openapi/oauth-callback.html?username=player1&password=pass111");
        await(() -> "10001".equals(OperateCenter.getInstance().getCurrentAccount().getUid()));
    }

    /**
     * Scans all windows' views in views() order and casts the first instance of the type. It
     * throws AssertionError if none is found.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        for (View v : views()) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Starts from the root of each window and appends children while the index loop runs. The
     * growing list therefore covers every tree breadth-first.
     */
    private static List<View> views() {
        List<View> views = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        for (int i = 0; i < views.size(); i++) {
            for (int c = 0; views.get(i) instanceof ViewGroup && c < ((ViewGroup) views.get(i)).getChildCount(); c++) {
                views.add(((ViewGroup) views.get(i)).getChildAt(c));
            }
        }
        return views;
    }

    /**
     * Uses the same match as tap but does not click.
     */
    private static boolean onScreen(String text) {
        for (View v : views()) {
            if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
                return true;
            }
        }
        return false;
    }
}
