/*
 * Logs player3 in while the fake server's `risk_type` picks which captcha dialog appears, then
 * works through three kinds. The slider captcha is cancelled. The click-words captcha is tapped at
 * the positions the server stored. The web captcha's JavaScript bridge is called with the rid from
 * the page URL. `riskyLogin` sets the type and drives `init`, the agreement and the form up to the
 * named dialog, then returns that dialog's root view for `find`. Each test puts `risk_type` back
 * to "1" in `finally`. The two tests that log in also call `forgetSession`, so player3's session
 * does not carry into another test.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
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
import cn.m4399.operate.account.verify.ClickVerifyView;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Its own JVM: it needs a start that no earlier login has touched.
public class AccountCaptchaTest extends AccountTestBase {

    // The slider captcha shows its images; going back cancels the check (code 3) and no one logs in.
    @Test
    public void cancellingTheSliderCaptchaLogsNobodyIn() {
        try {
            View dialog = riskyLogin("2", "BlockVerifyDialog");
            // Wait until the slider view is actually shown, not just created, before going back.
            await(() -> find(dialog, "m4399_seek_captcha_view").isShown());
            // The return button goes back out of the captcha, which counts as cancelling the
            // check.
            find(dialog, "m4399_nav_return").performClick();
            // Advance the main looper by 500 ms so that any delayed callback from the cancel would
            // have run before the checks below.
            idle(500);
            assertTrue(results.isEmpty());
            // An empty uid means no user is logged in.
            assertEquals("", AccountManager.getUser().getUid());
        } finally {
            server.config.set("risk_type", "1");
        }
    }

    // The click-words captcha, its four characters tapped in order where they are drawn, logs the player in.
    @Test
    public void tappingTheClickWordsInOrderLogsThePlayerIn() throws Exception {
        try {
            View dialog = riskyLogin("3", "ClickVerifyDialog");
            View words = find(dialog, ClickVerifyView.class);
            // Two things must hold before tapping. The view must be laid out, because its size
            // scales the taps. The server must have stored an `at` array for a captcha, which
            // holds where each character is drawn.
            await(() -> words.getWidth() > 0 && server.state.table("captchas").values().stream().anyMatch(c -> c.has("at")));
            // The `at` array lists the character positions in the order they must be tapped, each
            // one with an `x` and a `y`.
            JSONArray at = server.state.table("captchas").values().stream().filter(c -> c.has("at")).findFirst().get().getJSONArray("at");
            for (int i = 0; i < at.length(); i++) {
                // Server positions are in a 544 by 306 space and are scaled to the view. For
                // example, x = 136 on a view 1088 pixels wide becomes 136 × 1088 / 544 = 272 px.
                // Each tap is a single ACTION_DOWN, sent in array order.
                words.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                        at.getJSONObject(i).getInt("x") * words.getWidth() / 544f, at.getJSONObject(i).getInt("y") * words.getHeight() / 306f, 0));
            }
            await(() -> !results.isEmpty());
            // 10003 is player3's uid, the same one the SMS test expects.
            assertEquals("10003", results.get(0).data().uid);
        } finally {
            server.config.set("risk_type", "1");
            forgetSession();
        }
    }

    // The web captcha passes with the rid its page would hand back, and the player is logged in.
    @Test
    public void webCaptchaPassesWithItsRid() throws Exception {
        try {
            View dialog = riskyLogin("4", "SmVerifyDialog");
            WebView page = (WebView) find(dialog, WebView.class);
            // The rid is read from the query string of the URL the captcha page loaded.
            String rid = android.net.Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("rid");
            // The object the dialog registered under "SmJsInterface" is the one the page's
            // JavaScript would call.
            Object bridge = shadowOf(page).getJavascriptInterface("SmJsInterface");
            java.lang.reflect.Method onSuccess = bridge.getClass().getMethod("onSuccess", String.class);
            // Makes the reflective call work even when the bridge class is not public.
            onSuccess.setAccessible(true);
            // The JSON passed in has the shape a passing page sends: `pass` is true and the `rid`
            // is the page's own.
            onSuccess.invoke(bridge, "{\"pass\":true,\"rid\":\"" + rid + "\"}");
            await(() -> !results.isEmpty());
            assertEquals("10003", results.get(0).data().uid);
        } finally {
            server.config.set("risk_type", "1");
            forgetSession();
        }
    }

    /** player3's login, which the server answers with the given captcha type, up to the captcha's dialog. */
    private View riskyLogin(String riskType, String dialog) {
        // Must be set before the login request, because the server chooses the captcha when it
        // answers.
        server.config.set("risk_type", riskType);
        init("example-game");
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, results::add);
        await(() -> shown("AgreementDialog"));
        click("Agree");
        submit("player3", "pass333");
        await(() -> shown(dialog));
        // Returns the latest dialog's decor view so the tests can search it with `find`.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
