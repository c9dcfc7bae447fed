/*
 * Checks the anti-addiction watch that starts after login, with each test setting the server's
 * rules through server.config, logging in with loginAs and waiting with patiently for dialogs,
 * callbacks or the server's player table. The tests cover the retry dialog after a failed
 * heartbeat, the refusal of a reply signed with a foreign secret, and the skipped authentication
 * wizard. They also cover the buttons of the real-name and review popups, the parsing of a
 * heartbeat reply into PopupConfigResponse, and ID-number validation, which is reached by
 * reflection.
 */
package cn.m4399.operate.anti;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;

import cn.m4399.operate.PopupConfigResponse;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.aga.anti.view.ConstraintEditText;
import cn.m4399.operate.main.authenticate.AuthLauncher;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import standin.server.Reply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The anti-addiction watch after login, against the stand-in's heartbeat rules.
 */
public class AntiAddictionTest extends AntiTestBase {

    @Test
    public void failedHeartbeatShowsTheRetryDialog() throws Exception {
        // With anti_fail at "1" the first heartbeat fails, and the test waits for the
        // DelayDismissDialog; the flag goes back to "0" at once so that a later Retry can succeed.
        server.config.set("anti_fail", "1");
        loginAs("10003", "19900307");
        patiently(() -> shown("DelayDismissDialog"));
        server.config.set("anti_fail", "0");
        // While the network check fails, Retry sends no heartbeat and only tells of the network.
        server.route("/check.html", r -> Reply.raw(503, "application/json", "{}".getBytes()));
        // The finally block puts back a working /check.html route even if a wait fails, since
        // resetRules in the base resets config values but not routes.
        try {
            click("Retry");
            patiently(() -> ResHelper.getString("m4399_ope_network_error").equals(ShadowToast.getTextOfLatestToast()));
            // Waiting until no heartbeat request is out proves that this Retry sent none while the
            // network check failed.
            awaitNoRequestOut("/online/heartbeat");
        } finally {
            server.route("/check.html", r -> Reply.ok(new JSONObject()));
        }
        // loginAs removed 10003 from anti_players, so an absent entry here means no heartbeat has
        // reached the server yet.
        assertFalse(server.state.table("anti_players").containsKey("10003"));
        click("Retry");
        // With the network check passing again, the same Retry button now sends the heartbeat, and
        // the server registers the player.
        patiently(() -> server.state.table("anti_players").containsKey("10003"));
    }

    @Test
    public void aReplySignedWithAnotherSecretIsRefused() throws Exception {
        loginAs("10003", "19900307");
        // Waits for both the login callback and the first heartbeat, so the check below runs for a
        // player the server already knows.
        patiently(() -> calls.contains("login true") && server.state.table("anti_players").containsKey("10003"));
        // The server now signs replies with a secret the SDK does not hold; resetRules sets it
        // back to "".
        server.config.set("heartbeat_secret", "not-the-conf-secret");
        // Calls the check directly for the current user, recording the result code that the next
        // line expects to be 3.
        SdkFacade.getInstance().getAntiFraud().check(SdkFacade.getInstance().getUser(), r -> calls.add("anti " + r.code()));
        patiently(() -> calls.contains("anti 3"));
    }

    @Test
    public void authenticationWizardSkippedOnceIsNotAskedAgainForTheSession() throws Exception {
        // A null birth leaves no id_birth on the account, so the wizard has something to ask.
        loginAs("10002", null);
        patiently(() -> calls.contains("login true"));
        // As the user centre's page calls it through its bridge.
        new AuthLauncher().authenticate(activity, (code, msg) -> calls.add("auth " + code));
        // Any of the three wizard dialog classes is accepted.
        patiently(() -> shown("AndAuthDialog") || shown("UnaryAuthDialog") || shown("OrAuthDialog"));
        click("Later");
        patiently(() -> calls.contains("auth 53"));
        new AuthLauncher().authenticate(activity, (code, msg) -> calls.add("again " + code));
        // Asserted without waiting: the second call answers 53 straight away, so the skip is
        // remembered and no dialog opens.
        assertTrue(calls.contains("again 53"));
    }

    @Test
    public void popupButtonsOpenTheFormAPageTheAccountSwitchAndCheckAgain() throws Exception {
        server.config.set("anti_trial_secs", "600");
        loginAs("10001", null);
        // The trial bubble's button (wssfxx) opens the real-name form.
        patiently(() -> view("Register real name") != null);
        view("Register real name").performClick();
        patiently(() -> shown("GuestAuthDialog"));
        // With anti_review at "1" the submitted form goes to manual review, which brings up the
        // ManualCheckDialog.
        server.config.set("anti_review", "1");
        submit("Zhang San", "110101199003071233");
        patiently(() -> shown("ManualCheckDialog"));
        android.app.Dialog review = dialog("ManualCheckDialog");
        // The review dialog's link opens the help page; its account row starts the account switch.
        review.findViewById(ResHelper.getViewId("m4399_ope_id_atv_link")).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getStringExtra("AbsActivity.KEY_ENTRY_FRAGMENT").endsWith(".UCFragment"));
        review.findViewById(ResHelper.getViewId("m4399_ope_id_ll_account")).performClick();
        patiently(() -> shown("AgreementDialog"));
        // With the review over, its close button (exit_popup) checks again and the dialog goes.
        server.config.set("anti_review", "0");
        assertTrue(review.isShowing());
        review.findViewById(ResHelper.getViewId("m4399_ope_id_iv_close")).performClick();
        patiently(() -> !review.isShowing());
    }

    @Test
    public void heartbeatPopupsAreParsedByType() throws Exception {
        PopupConfigResponse r = new PopupConfigResponse();
        // The type-5 entry of pop_config becomes noticePopup, and its popup_id "f" matches the key
        // in other_popups; time_remaining 65 lands in r.time, and countdown moment 60 becomes the
        // only entry in moments.
        r.parse(new JSONObject("{\"token\":\"t\",\"interval\":30,\"time_remaining\":65,"
                + "\"pop_config\":[{\"type\":1,\"id\":\"a\",\"title\":\"T\",\"content\":\"C\"},{\"type\":5,\"content\":\"tip\",\"popup_id\":\"f\",\"last\":3}],"
                + "\"countdown\":[{\"type\":2,\"moment\":60,\"content\":\"1 min\"}],"
                + "\"offline\":{\"type\":1,\"content\":\"over\"},"
                + "\"other_popups\":{\"f\":{\"type\":3,\"title\":\"Real name\"}}}"));
        assertEquals(30, r.interval);
        assertEquals(65, r.time);
        assertNotNull(r.mainPopup);
        assertEquals("f", r.noticePopup.popupId);
        assertEquals(3, r.noticePopup.last);
        assertEquals(Collections.singletonList(60), r.countdown.moments);
        assertNotNull(r.offlinePopup);
        assertTrue(r.popups.containsKey("f"));
    }

    @Test
    public void idNumbersNeedTheirCheckDigitAndAMinorsAskForConfirmation() throws Exception {
        // Both methods are static (invoked on null) and not public, hence getDeclaredMethod and
        // setAccessible.
        Method valid = Class.forName("cn.m4399.operate.anti.heartbeat.RealNameAuth").getDeclaredMethod("isValidIdCard", String.class);
        Method minor = valid.getDeclaringClass().getDeclaredMethod("isAdult", String.class);
        valid.setAccessible(true);
        minor.setAccessible(true);
        assertTrue((Boolean) valid.invoke(null, "110101199003071233"));
        // Differs from the previous number only in its last digit, so the check digit alone makes
        // it fail.
        assertFalse((Boolean) valid.invoke(null, "110101199003071234"));
        // A lowercase x as the check character is accepted.
        assertTrue((Boolean) valid.invoke(null, "11010120150307123x"));
        assertFalse((Boolean) valid.invoke(null, "110101900307123"));
        // The confirmation flag is switched on before isAdult is called; the test expects true for
        // the ID ending in X and false for the other.
        SdkFacade.getInstance().flags.setConfirmEnabled(true);
        assertTrue((Boolean) minor.invoke(null, "11010120150307123X"));
        assertFalse((Boolean) minor.invoke(null, "110101199003071233"));
    }
}
