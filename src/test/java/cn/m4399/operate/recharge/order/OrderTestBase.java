package cn.m4399.operate.recharge.order;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.AppContext2;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.account.AccountManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The player's steps around the recharge pages, for the order, coupon and VIP tests (each job's class in a JVM of
 * its own: the SDK keeps the recharge state and the saved user from one test method to the next).
 */
public abstract class OrderTestBase extends SdkTestBase {
    protected Activity page;

    @After
    public void endRecharge() {
        AppContext2.getInstance().cancelRecharge();
        forgetSession();
    }

    /** Starts a web-channel recharge and taps pay; the server's new order id. */
    protected String order(String mark) {
        server.config.set("pay_channels", "126");
        OperateCenter.getInstance().recharge(activity, new Order(6, mark), (s, c, m) -> { });
        page = started().get();
        tap("Pay now");
        // This order's answer is in once it has its id (an earlier order's pay page may still show).
        await(() -> AppContext2.getInstance().getOrder().getOrderId() != null && views().stream().anyMatch(v -> v instanceof WebView && v.isShown()));
        return AppContext2.getInstance().getOrder().getOrderId();
    }

    protected static void pay(String order, String status) throws Exception {
        call("/standin/pay?order=" + order + "&status=" + status);
    }

    /** The pay page goes to the order's status, as its "I have paid" link does. */
    protected static void display(String order) {
        WebView web = (WebView) views().stream().filter(v -> v instanceof WebView && v.isShown()).findFirst().get();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://x/pay.html?ac=display&order=" + order);
    }

    /** The server's own call; its result. */
    protected static JSONObject call(String path) throws Exception {
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(server.baseUrl() + path).openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next()).optJSONObject("result");
        }
    }

    /** Calls the showing page's opeNativeApi bridge as its script would. */
    protected static void js(String method, String arg) throws Exception {
        WebView web = (WebView) views().stream().filter(v -> v instanceof WebView && v.isShown()).reduce((a, b) -> b).get();
        Object bridge = shadowOf(web).getJavascriptInterface("opeNativeApi");
        Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, arg);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected void login() {
        if (calls.isEmpty()) {
            init("example-game");
        }
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, r -> { });
        await(() -> shown("AgreementDialog") || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        if (shown("AgreementDialog")) {
            click("Agree");
        }
        Activity page = started().get();
        WebView web = (WebView) views().stream().filter(v -> v instanceof WebView).findFirst().get();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://m.api.example/openapi/oauth-callback.html?username=player1&password=pass111");
        await(() -> "10001".equals(OperateCenter.getInstance().getCurrentAccount().getUid()));
        page.finish();
    }

    /** Whether a shown view shows the text. */
    protected static boolean showing(String text) {
        return views().stream().anyMatch(v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    /** Taps the newest view showing the text. */
    protected static void tap(String text) {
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

    protected static List<View> views() {
        List<View> views = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        for (int i = 0; i < views.size(); i++) {
            for (int c = 0; views.get(i) instanceof ViewGroup && c < ((ViewGroup) views.get(i)).getChildCount(); c++) {
                views.add(((ViewGroup) views.get(i)).getChildAt(c));
            }
        }
        return views;
    }
}
