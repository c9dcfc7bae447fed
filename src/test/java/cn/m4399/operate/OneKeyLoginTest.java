/*
 * Tests the one-key login, where the carrier is picked from the SIM operator code, and the
 * game-box OAuth login, all started through AccountManager.login against the test server. Each
 * test begins with the server's agreement table cleared, so the AgreementDialog always shows. Each
 * test ends with a logout, an empty SIM and the box switch off. login() does the shared start:
 * init, login with results collecting the callback, Agree, then the page the SDK started is built.
 * Tests then act on that page and check the first AlResult and AccountManager's user. The SIM is
 * set both as system properties and on the shadow TelephonyManager.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One-key (carrier) login for each carrier and the game-box OAuth, against the carrier
 * stand-ins (the SIM is a setting) and the stand-in server.
 */
public class OneKeyLoginTest extends SdkTestBase {
    /**
     * Every login callback in order; tests read index 0, and the box test removes its cancelled
     * result before logging in again.
     */
    private final List<AlResult<UserModel>> results = new ArrayList<>();

    /** Each test starts on a device that has not agreed to the login window yet. */
    @org.junit.Before
    public void forgetAgreements() {
        // With no stored agreement, every login() meets the AgreementDialog it clicks through.
        server.state.table("agreements").clear();
    }

    @After
    public void removeSim() {
        // Logs out first so the next test's init finds no saved session; the empty SIM then maps
        // to MNC.Other, as the table test shows.
        forgetSession();
        sim("", "");
        server.config.set("launch_gamebox", "0");
    }

    /** The device's SIM, as the carrier stand-ins and TelephonyManager see it. */
    private static void sim(String operator, String number) {
        // Both properties are written even when empty, so no number from an earlier test stays
        // behind.
        System.setProperty("m4399.sim.operator", operator);
        System.setProperty("m4399.sim.number", number);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimOperator(operator);
    }

    /** Inits, presses the game's login and agrees to the login window; returns the page started next. */
    private ActivityController<? extends Activity> login() {
        // SdkTestBase clears the init state before each test, so this init runs in full every
        // time.
        init("example-game");
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, results::add);
        await(() -> shown("AgreementDialog"));
        click("Agree");
        // started skips intents with no component, such as one for another app, and builds the
        // first SDK activity it finds.
        return started();
    }

    // China Telecom: the masked number, the privacy prompt, the number's (new) account logged in.
    @Test
    public void telecomLogsInTheSimsNumber() {
        // The page must show the number masked to its first three and last four digits,
        // 189****5678.
        sim("46011", "18912345678");
        ActivityController<? extends Activity> page = login();
        View root = page.get().getWindow().getDecorView();
        assertTrue(find(root, "189****5678") != null);
        // This login button needs no ticked box, but a second dialog asks for agreement before the
        // login goes on.
        find(root, ResHelper.getViewId("ct_account_login_btn")).performClick();
        click("Agree and log in");
        await(() -> !results.isEmpty());
        // Code 16 comes with the logged-in user here; the new account is named m followed by the
        // number.
        assertEquals(16, results.get(0).code());
        assertEquals("m18912345678", AccountManager.getUser().getName());
    }

    // China Mobile: login waits for the ticked privacy box.
    @Test
    public void mobileNeedsThePrivacyBoxTicked() {
        sim("46000", "13812345678");
        View root = login().get().getWindow().getDecorView();
        assertTrue(find(root, "138****5678") != null);
        // Pressing login with the privacy box unticked only raises a toast and gives no callback,
        // so results stays empty.
        find(root, ResHelper.getViewId("ct_account_login_btn")).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(results.isEmpty());
        ((CheckBox) find(root, ResHelper.getViewId("ct_auth_privacy_checkbox"))).setChecked(true);
        find(root, ResHelper.getViewId("ct_account_login_btn")).performClick();
        await(() -> !results.isEmpty());
        assertEquals(16, results.get(0).code());
        assertEquals("m13812345678", AccountManager.getUser().getName());
    }

    // China Unicom: a number with two accounts gives the list; the one picked is logged in.
    @Test
    public void unicomNumberWithTwoAccountsLogsInThePickedOne() {
        // A number the server holds two accounts for, so the login shows a LoginAccountDialog to
        // pick from.
        sim("46001", "13900000002");
        View root = login().get().getWindow().getDecorView();
        ((CheckBox) find(root, ResHelper.getViewId("ct_auth_privacy_checkbox"))).setChecked(true);
        find(root, ResHelper.getViewId("ct_account_login_btn")).performClick();
        await(() -> shown("LoginAccountDialog"));
        View list = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The list fills after the dialog shows, so the wait is on the row's text and not on the
        // dialog alone.
        await(() -> find(list, "Twin 5") != null);
        View item = find(list, "Twin 5");
        // From the matched text the walk climbs parents until one holds the row's login button, so
        // the click belongs to that row.
        while (item.findViewById(ResHelper.getViewId("m4399_ope_id_tv_login")) == null) {
            item = (View) item.getParent();
        }
        item.findViewById(ResHelper.getViewId("m4399_ope_id_tv_login")).performClick();
        await(() -> !results.isEmpty());
        assertEquals(16, results.get(0).code());
        assertEquals("10005", AccountManager.getUser().getUid());
    }

    // Leaving the auth page ends the one-key login without a user.
    @Test
    public void cancelledAuthPageLogsNobodyIn() {
        sim("46011", "18912345678");
        Activity page = login().get();
        // The return button leaves the auth page; the callback reports 25 without success, and the
        // user keeps an empty uid.
        page.findViewById(ResHelper.getViewId("ct_account_nav_return")).performClick();
        await(() -> !results.isEmpty());
        assertEquals(25, results.get(0).code());
        assertFalse(results.get(0).success());
        assertEquals("", AccountManager.getUser().getUid());
    }

    // With the game box installed, its reply logs in; a cancelled reply reports 18.
    @Test
    public void gameBoxReplyLogsInAndItsCancelReports18() {
        // With launch_gamebox on and the box package installed, login sends an OAuth intent to the
        // box.
        server.config.set("launch_gamebox", "1");
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.applicationInfo = new ApplicationInfo();
        box.applicationInfo.packageName = box.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
        Activity page = login().get();
        Intent oauth = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter", oauth.getPackage());
        // A cancelled result is expected to report 18; remove takes it out so the second login's
        // result is again at index 0.
        shadowOf(page).receiveResult(oauth, Activity.RESULT_CANCELED, new Intent());
        await(() -> !results.isEmpty());
        assertEquals(18, results.remove(0).code());

        AccountManager.login(activity, AccountManager.TYPE_LOGIN, results::add);
        // The second login may start an activity straight away or show the AgreementDialog first;
        // && binds tighter than ||, so either state ends the wait.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                || org.robolectric.shadows.ShadowDialog.getLatestDialog().getClass().getSimpleName().equals("AgreementDialog")
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // Agree is clicked only when no activity has been started yet.
        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) {
            click("Agree");
        }
        page = started().get();
        oauth = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An OK reply carrying udid, uid and refresh_token logs in uid 10001.
        shadowOf(page).receiveResult(oauth, Activity.RESULT_OK, new Intent().putExtra("udid", "u1")
                .putExtra("uid", "10001").putExtra("refresh_token", "rt10001"));
        await(() -> !results.isEmpty());
        assertEquals(16, results.get(0).code());
        assertEquals("10001", AccountManager.getUser().getUid());
    }

    // MNC choice: the SIM's MCC+MNC gives the carrier; the config's service, else the carrier's own SDK.
    @Test
    public void simOperatorChoosesTheCarrierAndItsService() {
        init("example-game");
        // Each row pairs a SIM operator code with the MNC constant it must map to; a foreign code
        // and an empty one both give Other.
        String[][] cases = {{"46002", "Mobile"}, {"46009", "Unicom"}, {"46005", "Telecom"}, {"31026", "Other"}, {"", "Other"}};
        for (String[] c : cases) {
            sim(c[0], "");
            assertEquals(c[1], MNC.current().name());
        }
        // With the first argument empty the second decides (ct gives CtLogin); a non-empty first
        // argument (cu) wins even on Telecom, and Other gives no login at all.
        assertEquals("CtLogin", MNC.Telecom.loginImpl("", "ct").getClass().getSimpleName());
        assertEquals("CuLogin", MNC.Telecom.loginImpl("cu", "ct").getClass().getSimpleName());
        assertEquals("CmccLogin", MNC.Mobile.loginImpl(null, MNC.MajorTypes.opt(Operator.MOBILE, "")).getClass().getSimpleName());
        assertNull(MNC.Other.loginImpl("cm", "cm"));
    }

    // Pre-login expiry: a carrier's pre-login holds only until its expiry time; -10008 has its own message.
    @Test
    public void preLoginHoldsUntilItsExpiry() throws Exception {
        init("example-game");
        long now = System.currentTimeMillis();
        // An expiredTime one minute ahead is valid and one millisecond past is not, so validity is
        // measured against the current time.
        assertTrue(PreLoginStatus.parse("{\"result\":0,\"data\":{\"expiredTime\":" + (now + 60000) + "}}").isValid());
        assertFalse(PreLoginStatus.parse("{\"result\":0,\"data\":{\"expiredTime\":" + (now - 1) + "}}").isValid());
        // Result -10008 maps to the over-limit string resource.
        assertEquals(ResHelper.getString("m4399_login_error_over_limit"), PreLoginStatus.parse("{\"result\":-10008}").getErrorMessage());
        // The second status type is valid with resultCode 0 alone; a negative scripExpiresIn makes
        // it invalid.
        assertTrue(PreLoginStatus2.fromJson(new org.json.JSONObject("{\"resultCode\":0}")).isValid());
        assertFalse(PreLoginStatus2.fromJson(new org.json.JSONObject("{\"resultCode\":0,\"scripExpiresIn\":-1}")).isValid());
    }

    // Privacy text: the carrier's terms and the server's privacies are links; a link opens its page.
    @Test
    public void privacyTextLinksOpenTheirPages() {
        sim("46001", "13000000001");
        Activity page = login().get();
        TextView text = (TextView) page.findViewById(ResHelper.getViewId("ct_auth_privacy_text"));
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // Three links are expected; the loop keeps the one whose covered text contains User
        // agreement.
        assertEquals(3, links.length);
        ClickableSpan agreement = null;
        for (ClickableSpan link : links) {
            if (spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString().contains("User agreement")) {
                agreement = link;
            }
        }
        // Clicking the link starts a page whose extras hold the agreement URL.
        agreement.onClick(text);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(String.valueOf(opened.getExtras()).contains("https://m.api.example/agreement.html"));
    }

    /** The view with this id (Integer) or showing this text (String) under root, or null. */
    private static View find(View root, Object idOrText) {
        // Breadth-first walk like the other finders, but an Integer matches a view id and a String
        // the exact text, hidden views count too, and null comes back instead of a failure.
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (idOrText instanceof Integer ? v.getId() == (Integer) idOrText
                    : v instanceof TextView && idOrText.equals(((TextView) v).getText().toString())) {
                return v;
            }
            for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
                views.add(((ViewGroup) v).getChildAt(c));
            }
        }
        return null;
    }
}
