package cn.m4399.operate.extension.fab;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FabTest extends SdkTestBase {
    private final List<AlResult<UserModel>> results = new ArrayList<>();

    // The ball after login: shown, tapped, opens the user centre at the server's entry page.
    @Test
    public void ballShowsAfterLoginAndOpensTheUserCentre() {
        login();
        FloatWindow ball = ball();
        assertTrue(ball.isShowing());
        touch(ball, 10, ball.getBallY() + 30);
        await(() -> shown("UserCenterDialog"));
        assertTrue(webUrl().endsWith("/uc-index.html"));
    }

    // Rule: a dropped ball snaps to the nearer side, or to the top within the top sixth.
    @Test
    public void droppedBallSnapsToAnEdge() {
        login();
        FloatWindow ball = ball();
        touch(ball, 10, 94, 60, 120, 150, 200, 250, 200);
        idle(1000);
        assertEquals(ball.getPositionX() - ball.getBallSize(), params(ball).x);
        touch(ball, ball.getPositionX() - 30, 230, 200, 150, 100, 20);
        idle(1000);
        assertEquals(0, params(ball).y);
    }

    // The ball dropped on the close area at the bottom hides at once (no gravity sensor here), telling when it is back.
    @Test
    public void ballDroppedOnTheCloseAreaHides() {
        login();
        FloatWindow ball = ball();
        touch(ball, 30, ball.getBallY() + 30, 60, 150, 120, 300, 160, 400, 160, 410);
        await(() -> ball.getVisibility() == View.GONE);
        assertEquals(ResHelper.getString(ResHelper.getStringId("m4399_ope_fab_hide_display_next_startup")), ShadowToast.getTextOfLatestToast());
    }

    // Red dot: on while the player has a complaint reply not yet read.
    @Test
    public void redDotShowsForAnUnreadReply() throws Exception {
        server.state.table("complaints").put("1", new JSONObject().put("id", "1").put("uid", "10001")
                .put("content", "lag").put("reply", "fixed").put("reply_id", "2"));
        login();
        Field highlighted = BallView.class.getDeclaredField("highlighted");
        highlighted.setAccessible(true);
        await(() -> {
            try {
                return highlighted.getBoolean(ball());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    // Popup frequency: a recommendation bubbles up once per its time tag.
    @Test
    public void recommendationBubblesOncePerTime() throws Exception {
        server.config.set("recommend_title", "New gift");
        login();
        FloatQueueView menu = (FloatQueueView) windowOf(FloatQueueView.class);
        await(() -> menu.model != null && "New gift".equals(menu.model.title));
        FabPopups.Prompt first = menu.model;
        SdkFacade.getInstance().getFabController().fetchNotice();
        idle(1000);
        assertTrue(menu.model == first);
    }

    // The coupon-delay bubble follows the server's state: a coupon still waiting shows the minutes it has left.
    @Test
    public void couponBubbleShowsTheServersWaitingTime() {
        server.config.set("coupon_delay", "7:30");
        login();
        FloatQueueView menu = (FloatQueueView) windowOf(FloatQueueView.class);
        String waiting = ResHelper.getFormattedStringById(ResHelper.getStringId("m4399_ope_fab_delay_prompt"), new Object[]{30});
        await(() -> menu.model != null && waiting.equals(menu.model.content));
        server.config.set("coupon_delay", "");
    }

    // The authentication wizard from the bridge: the real name registered on its page, the page closed, the
    // refreshed player is the same one, so the page's callback gets the wizard's success (50).
    @Test
    public void authenticationWizardPassesAfterTheRealNamePage() throws Exception {
        login();
        WebView centre = userCentre();
        ((UserCenterJsInterface) shadowOf(centre).getJavascriptInterface("opeNativeApi")).authenticate("cbAuth");
        await(() -> shown("UnaryAuthDialog"));
        click("Start");
        org.robolectric.android.controller.ActivityController<? extends android.app.Activity> page = started();
        new java.net.URL(server.baseUrl() + "/standin/realname?uid=10001&name=Zhang%20San&id=110101199003071233").openStream().close();
        WebView form = find(page.get().getWindow().getDecorView(), WebView.class);
        ((BindIdCardFragment) shadowOf(form).getJavascriptInterface("AppBridge")).send("{\"name\":\"sec:realname/updated\"}");
        page.pause().stop().destroy();
        await(() -> shadowOf(centre).getLastLoadedUrl().startsWith("javascript:window.cbAuth(50,"));
    }

    // Leaving a fullscreen video of the user centre closes its page.
    @Test
    public void fullscreenVideoEndsWithItsPage() {
        login();
        WebChromeClient client = shadowOf(userCentre()).getWebChromeClient();
        client.onShowCustomView(new View(activity), () -> { });
        android.app.Activity page = started().get();
        client.onHideCustomView();
        assertTrue(page.isFinishing());
    }

    // The user centre's bridge, called as its page would: the player, then logout after confirming.
    @Test
    public void userCentreBridgeGivesThePlayerAndLogsOut() throws Exception {
        login();
        UserCenterJsInterface bridge = (UserCenterJsInterface) shadowOf(userCentre()).getJavascriptInterface("opeNativeApi");
        assertEquals("10001", new JSONObject(bridge.user()).getString("uid"));
        bridge.logoutClick();
        idle(300);
        click(ResHelper.getString(ResHelper.getStringId("m4399_ope_uc_action_logout")));
        await(() -> calls.contains("logout"));
    }

    // A person dialog from the bridge (bind phone): opened at the page's URL; the page's result refreshes the user centre.
    @Test
    public void bindPhoneResultRefreshesTheUserCentre() {
        login();
        WebView centre = userCentre();
        ((UserCenterJsInterface) shadowOf(centre).getJavascriptInterface("opeNativeApi"))
                .bindPhoneClick("Bind phone", "https://m.sdk.example/openapiv2/uc-bindphone.html", true);
        await(() -> shown("BindPhoneDialog"));
        assertTrue(webUrl().endsWith("/uc-bindphone.html"));
        WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        ((BindPhoneDialog) shadowOf(page).getJavascriptInterface("bindPhoneCallback")).onResult(BindPhoneDialog.TYPE_BIND, "bound");
        await(() -> "javascript:window.opeApi.personalSettingLayoutRefresh();".equals(shadowOf(centre).getLastLoadedUrl()));
    }

    // Change password: once its page has finished loading, the page's success URL brings up the confirmation.
    @Test
    public void changedPasswordIsConfirmed() {
        login();
        ((UserCenterJsInterface) shadowOf(userCentre()).getJavascriptInterface("opeNativeApi"))
                .changePasswordClick("Change password", "https://m.sdk.example/openapiv2/uc-changepwd.html", true);
        await(() -> shown("ChangePasswordDialog"));
        WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        String url = webUrl();
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url + "?result=success"));
        await(() -> shown("ConfirmDialog"));
    }

    /** Lets the requests still out (coupon, recommendation, complaint chain) end before the next test's start. */
    @After
    public void settle() throws Exception {
        awaitNoRequestOut();
    }

    private static WindowManager.LayoutParams params(View v) {
        return (WindowManager.LayoutParams) v.getLayoutParams();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Inits, keeps the comment prompt away, and logs player1 in through the web page. */
    private void login() {
        server.config.set("comment", "0");
        init("example-game");
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, results::add);
        // The server remembers the agreement: only the first login in this JVM asks for it.
        Intent[] intent = new Intent[1];
        await(() -> shown("AgreementDialog") || (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (intent[0] == null) {
            click("Agree");
            await(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        }
        try {
            View page = Robolectric.buildActivity(Class.forName(intent[0].getComponent().getClassName())
                    .asSubclass(android.app.Activity.class), intent[0]).setup().get().getWindow().getDecorView();
            WebView web = find(page, WebView.class);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    "https://m.api.example/openapi/oauth-callback.html?username=player1&password=pass111&n=" + System.nanoTime());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        await(() -> !results.isEmpty());
        await(() -> windowOf(FloatWindow.class) != null);
    }

    private static FloatWindow ball() {
        return (FloatWindow) windowOf(FloatWindow.class);
    }

    private static View windowOf(Class<?> c) {
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (c.isInstance(v)) {
                return v;
            }
        }
        return null;
    }

    /** A finger down at the first point, through the others, up at the last. */
    private static void touch(View v, int... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= xy.length / 2; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length / 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int p = Math.min(i, xy.length / 2 - 1) * 2;
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[p], xy[p + 1], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static WebView userCentre() {
        FloatWindow ball = ball();
        touch(ball, 10, ball.getBallY() + 30);
        await(() -> shown("UserCenterDialog"));
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
    }

    private static String webUrl() {
        return shadowOf(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> c) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (c.isInstance(views.get(i))) {
                return (T) views.get(i);
            }
            if (views.get(i) instanceof android.view.ViewGroup) {
                for (int k = 0; k < ((android.view.ViewGroup) views.get(i)).getChildCount(); k++) {
                    views.add(((android.view.ViewGroup) views.get(i)).getChildAt(k));
                }
            }
        }
        return null;
    }
}
