package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends SdkTestBase {
    private static final String CALLBACK = "https://m.api.example/openapi/oauth-callback.html";
    private final List<AlResult<UserModel>> results = new ArrayList<>();

    /** Each test starts on a device that has not agreed to the login window yet. */
    @org.junit.Before
    public void forgetAgreements() {
        server.state.table("agreements").clear();
    }

    // J2 + J12: the popup's button, the login window's agreement, the web page; the popup closes.
    @Test
    public void loginFromThePopupWithTheRightPassword() {
        init("example-game");
        await(() -> shown("InterceptDialog"));
        Dialog popup = ShadowDialog.getLatestDialog();
        click("Log in");
        await(() -> shown("AgreementDialog"));
        click("Agree");
        submit("player1", "pass111");
        await(() -> "10001".equals(OperateCenter.getInstance().getCurrentAccount().getUid()));
        assertFalse(popup.isShowing());
        await(() -> onScreen("Welcome back, Player One!"));
    }

    // J2: a wrong password brings the server's message and no login.
    @Test
    public void wrongPasswordGivesTheServersMessage() {
        init("example-game");
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, results::add);
        await(() -> shown("AgreementDialog"));
        click("Agree");
        submit("player1", "nope");
        await(() -> !results.isEmpty());
        assertEquals("Wrong username or password", results.get(0).message());
        assertFalse(results.get(0).success());
        assertEquals("", OperateCenter.getInstance().getCurrentAccount().getUid());
    }

    // J1: a player who logged in before is logged in again at the next start.
    @Test
    public void returningPlayerIsLoggedInAtInit() throws Exception {
        login("player1", "pass111");
        restart();
        init("example-game");
        await(() -> calls.contains("init true 10001"));
        assertFalse(calls.contains("init false "));
    }

    // J8: a changed protocol version asks again at auto-login; declining ends the login.
    @Test
    public void decliningTheChangedProtocolEndsTheLogin() throws Exception {
        login("player1", "pass111");
        server.config.set("protocol_version", "2");
        try {
            restart();
            OperateCenter.getInstance().setConfig(new cn.m4399.operate.OperateConfig.Builder(activity).setGameKey("example-game").build());
            OperateCenter.getInstance().init(activity, listener);
            await(() -> ShadowDialog.getLatestDialog().getClass().getName().contains("ProtocolAgreement"));
            click("Decline");
            await(() -> calls.contains("init false "));
            assertFalse(SdkFacade.getInstance().getUser().isValid());
        } finally {
            server.config.set("protocol_version", "1");
        }
    }

    // J3: the user centre's switch replaces the first account and tells the listener.
    @Test
    public void switchAccountReplacesTheUser() {
        login("player1", "pass111");
        AccountManager.loginAlt(activity, AccountManager.TYPE_CHANGE, results::add);
        submit("player2", "pass222");
        await(() -> calls.contains("switch true 10002"));
        assertEquals("10002", AccountManager.getUser().getUid());
        assertEquals(16, results.get(0).code());
    }

    // J9: the server asks to bind a phone; skipping is allowed and the login goes on.
    @Test
    public void bindPhoneCanBeSkipped() {
        server.config.set("bind_phone", "skip");
        try {
            init("example-game");
            AccountManager.login(activity, AccountManager.TYPE_LOGIN, results::add);
            await(() -> shown("AgreementDialog"));
            click("Agree");
            ActivityController<? extends Activity> page = submit("player2", "pass222");
            ActivityController<? extends Activity> bind = started();
            assertEquals("LoginBindPhone$BindPhoneFragment", bind.getIntent().getStringExtra("AbsActivity.KEY_ENTRY_FRAGMENT")
                    .replace("cn.m4399.operate.account.", ""));
            assertTrue(results.isEmpty());
            find(bind.get().getWindow().getDecorView(), "m4399_operate_nav_right").performClick();
            bind.pause().stop().destroy();
            await(() -> !results.isEmpty());
            assertEquals(16, results.get(0).code());
        } finally {
            server.config.set("bind_phone", "");
        }
    }

    // J7: a risky login asks for an SMS code; a wrong code is refused, the right one logs in.
    @Test
    public void riskyLoginIsVerifiedBySms() {
        server.config.set("captcha_code", "1234");
        server.config.set("sms_code", "123456");
        init("example-game");
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, results::add);
        await(() -> shown("AgreementDialog"));
        click("Agree");
        submit("player3", "pass333");
        await(() -> shown("PhoneVerifyDialog"));
        View sms = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        type(sms, "m4399_sms_verify_phone_number", "13800000003");
        find(sms, "m4399_sms_verify_code_btn").performClick();
        await(() -> shown("SMSCaptchaDialog"));
        View captcha = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        type(captcha, "m4399_ope_sms_verify_dialog_editor", "1234");
        find(captcha, "m4399_ope_sms_verify_dialog_confirm_btn").performClick();
        await(() -> find(sms, "m4399_sms_verify_down_timer_text").isShown());
        type(sms, "m4399_sms_verify_sms_code", "111111");
        find(sms, "m4399_ope_sms_verify_confirm_btn").performClick();
        await(() -> "Wrong SMS code".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        type(sms, "m4399_sms_verify_sms_code", "123456");
        find(sms, "m4399_ope_sms_verify_confirm_btn").performClick();
        await(() -> !results.isEmpty());
        assertEquals("10003", AccountManager.getUser().getUid());
    }

    // J7: the slider captcha shows its images; going back cancels the check (code 3) and no one logs in.
    @Test
    public void cancellingTheSliderCaptchaLogsNobodyIn() {
        server.config.set("risk_type", "2");
        try {
            init("example-game");
            AccountManager.login(activity, AccountManager.TYPE_LOGIN, results::add);
            await(() -> shown("AgreementDialog"));
            click("Agree");
            submit("player3", "pass333");
            await(() -> shown("BlockVerifyDialog"));
            View block = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            await(() -> find(block, "m4399_seek_captcha_view").isShown());
            find(block, "m4399_nav_return").performClick();
            idle(500);
            assertTrue(results.isEmpty());
            assertEquals("", AccountManager.getUser().getUid());
        } finally {
            server.config.set("risk_type", "1");
        }
    }

    // J10: logout ends the session, tells the listener and shows the popup again.
    @Test
    public void logoutEndsTheSession() {
        login("player1", "pass111");
        String state = AccountManager.getUser().getState();
        OperateCenter.getInstance().logout();
        await(() -> calls.contains("logout") && shown("InterceptDialog"));
        assertEquals("", OperateCenter.getInstance().getCurrentAccount().getUid());
        await(() -> !server.state.sessions.containsKey(state));
    }

    // J11: the abnormal check's 105 counts down and logs the player out.
    @Test
    public void kickOffCountsDownAndLogsOut() throws Exception {
        server.config.set("abnormal_check_interval", "1");
        server.config.set("kickoff_secs", "2");
        try {
            Field started = Class.forName("cn.m4399.operate.HeartbeatMonitor").getDeclaredField("initialized");
            started.setAccessible(true);
            started.set(null, false);
            login("player1", "pass111");
            server.state.sessions.get(AccountManager.getUser().getState()).put("kicked", true);
            await(() -> shown("KickoffDialog"));
            assertFalse(calls.contains("logout"));
            idle(2500);
            await(() -> calls.contains("logout"));
            assertEquals("", AccountManager.getUser().getUid());
        } finally {
            server.config.set("abnormal_check_interval", "60");
            server.config.set("kickoff_secs", "30");
        }
    }

    // J13 rules: setServerId takes digits up to ten, not "0".
    @Test
    public void setServerIdChecksTheId() {
        login("player1", "pass111");
        for (String bad : Arrays.asList("0", "1a", "12345678901")) {
            AccountManager.setServerId(bad);
            idle(50);
            assertEquals(ResHelper.getString("m4399_ope_api_account_server_error"), ShadowToast.getTextOfLatestToast());
            assertEquals("0", SdkFacade.getInstance().getUser().server);
        }
        AccountManager.setServerId("0012345678");
        assertEquals("0012345678", SdkFacade.getInstance().getUser().server);
        assertEquals("player1", AccountManager.getUser().getName());
    }

    // The history keeps the last five accounts, newest first, without repeats.
    @Test
    public void historyKeepsFiveAccounts() throws Exception {
        init("example-game");
        // A device that has used the SDK before holds the history file; PropertiesFile never creates one.
        assertTrue(new java.io.File(cn.m4399.operate.AppContext.getInstance().getFilesDir(), "history_accounts.properties").createNewFile());
        for (String name : Arrays.asList("a", "b", "c", "d", "e", "f", "c")) {
            AccountHistory.saveAccount(name);
        }
        assertEquals("c,f,e,d,b", AccountHistory.loadAccounts());
    }

    // deliverResult: 0/100/200 become 16, listed codes pass, others become 25; 607/608 always fail.
    @Test
    public void deliverResultMapsTheCodes() throws Exception {
        int[][] cases = {{0, 16}, {100, 16}, {200, 16}, {18, 18}, {607, 607}, {404, 25}};
        Field callback = AccountLoginManager.class.getDeclaredField("loginCallback");
        callback.setAccessible(true);
        for (int[] c : cases) {
            callback.set(AccountLoginManager.getInstance(), (cn.m4399.operate.ResultCallback4<UserModel>) results::add);
            AccountLoginManager.getInstance().deliverResult(new AlResult<>(c[0], true, "m", new UserModel()));
            AlResult<UserModel> r = results.remove(0);
            assertEquals(c[1], r.code());
            assertEquals(c[0] != 607, r.success());
        }
        AccountLoginManager.getInstance().deliverResult(new AlResult<>(0, true, "m", new UserModel()));
        assertTrue(results.isEmpty());
    }

    /** Inits and logs in through AccountManager.login and the web page. */
    private void login(String name, String password) {
        init("example-game");
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, results::add);
        await(() -> shown("AgreementDialog"));
        click("Agree");
        submit(name, password);
        await(() -> !results.isEmpty());
        assertTrue(results.remove(0).success());
        calls.clear();
    }

    /** Opens the web login page the SDK started and submits its form as the page would. */
    private ActivityController<? extends Activity> submit(String name, String password) {
        ActivityController<? extends Activity> page = started();
        WebView web = (WebView) find(page.get().getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                CALLBACK + "?username=" + name + "&password=" + password));
        return page;
    }

    /** The next activity the SDK started, created. */
    private static ActivityController<? extends Activity> started() {
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        try {
            return Robolectric.buildActivity(Class.forName(intent[0].getComponent().getClassName())
                    .asSubclass(Activity.class), intent[0]).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A new process: the SDK's static state is gone, the app's data is kept. */
    private void restart() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (Object[] f : new Object[][]{{SdkInitializer.class, "initState", 0}, {SdkInitializer.class, "sInitialized", false},
                {SdkFacade.class, "instance", null}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, f[2]);
        }
        calls.clear();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void type(View root, String id, String text) {
        ((TextView) find(root, id)).setText(text);
    }

    private static View find(View root, Object idOrClass) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (idOrClass instanceof Class ? ((Class<?>) idOrClass).isInstance(v) : v.getId() == ResHelper.getViewId((String) idOrClass)) {
                return v;
            }
            for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
                views.add(((ViewGroup) v).getChildAt(c));
            }
        }
        throw new AssertionError("no view " + idOrClass);
    }

    private static boolean onScreen(String text) {
        List<View> views = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                return true;
            }
            for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
                views.add(((ViewGroup) v).getChildAt(c));
            }
        }
        return false;
    }
}
