/*
 * Drives two start-up gates with Robolectric against the test server. The first is a paid-game
 * check: an OperateActivity asks an installed game-box package whether the player owns the game,
 * and acts on each reply. The second is an activation report that fails on the network and is held
 * behind a NetworkErrorDialog until Retry succeeds. Each test sets server config switches first
 * and resets them in a finally block, because the server is a static shared by every test class.
 * The helpers fake the box: box installs it at a version, answer replies to the checker's next
 * request, and view finds shown text.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.component.OperateActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pad paid-game gate and the ea retry handler under RetryableTask. */
public class FlavorTest extends SdkTestBase {
    /**
     * The action every checker request must carry; answer asserts it, so a reply can never go to
     * some other started intent.
     */
    private static final String CHECK = "com.m4399.gamecenter.action.CHECK_GAME_PAID";

    // The gate waits for a new enough game box, then acts on each answer of the box; paid lets the start go on.
    @Test
    public void paidGateActsOnEachAnswerOfTheGameBox() {
        // Turns the paid check on for this test only; the finally turns it off so later inits meet
        // no gate.
        server.config.set("paid_check", "1");
        try {
            // Version 3.0.0 makes the checker open on its too-old message; the later install of
            // 4.0.0 under the same package name replaces it.
            box("3.0.0");
            OperateCenter.getInstance().setConfig(new OperateConfig.Builder(activity).setGameKey("example-game").build());
            OperateCenter.getInstance().init(activity, listener);
            // The intent the init started becomes the checker activity; setup takes it through
            // create, start and resume.
            ActivityController<OperateActivity> checker = Robolectric.buildActivity(OperateActivity.class, startedIntent()).setup();
            Activity a = checker.get();
            view(a, "Game box version too old");
            box("4.0.0");
            // The broadcast makes the checker look at the box again; the next started intent is
            // expected to be the CHECK request that answer replies to.
            a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED));
            answer(a, new Intent().putExtra("result", 1));
            view(a, "Not logged in to the game box");
            view(a, "Log in").performClick();
            assertEquals("login", startedIntent().getStringExtra("routerUrl"));
            // Pausing and resuming acts as coming back from the box, which sends a new CHECK
            // request for the next answer to meet.
            checker.pause().resume(); // back from the box: asked again
            answer(a, new Intent().putExtra("result", 2));
            view(a, "Buy").performClick();
            assertTrue(startedIntent().getDataString().startsWith("m4399://gameDetail?package="));
            checker.pause().resume();
            // Null data becomes RESULT_CANCELED in answer, which the checker shows as a failed
            // check.
            answer(a, null); // the player backed out of the box
            view(a, "Check failed");
            checker.pause().resume();
            answer(a, new Intent().putExtra("result", 4));
            // Retry sends a new request at once, with no pause and resume, so the next answer
            // replies to it directly.
            view(a, "Retry").performClick();
            answer(a, new Intent().putExtra("result", 3).putExtra("uid", "10001")
                    .putExtra("report_url", "https://box.example/paid-report.html"));
            view(a, "You own this game");
            // After result 3 the checker finishes itself, and the server records a paid report
            // keyed by the uid from the reply.
            await(a::isFinishing);
            await(() -> server.state.table("paid_reports").containsKey("10001"));
        } finally {
            server.config.set("paid_check", "0");
        }
    }

    // A report that fails on the network waits behind the network-error dialog; its Retry sends it again.
    @Test
    public void failedActivationReportIsSentAgainFromTheRetryDialog() {
        // These three switches give a player whose activation report fails on the network; the
        // finally restores all three.
        server.config.set("exclusive", "1");
        server.config.set("activated", "10001");
        server.config.set("activated_fail", "1");
        try {
            // Goes through OperateFacade rather than OperateCenter, so the wait is on its own
            // callback's entry in calls.
            OperateFacade.getInstance().init(activity, new OperateConfig.Builder(activity).setGameKey("example-game").build(),
                    () -> calls.add("init"));
            await(() -> !calls.isEmpty());
            AccountManager.login(activity, AccountManager.TYPE_LOGIN, r -> { });
            await(() -> shown("AgreementDialog"));
            click("Agree");
            // The login WebView lives in the started OperateActivity; handing its client the
            // callback URL with the credentials logs the player in and sends the report.
            WebView web = ServicesUiTest.find(Robolectric.buildActivity(OperateActivity.class, startedIntent()).setup().get()
                    .getWindow().getDecorView(), WebView.class);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    "https://m.api.example/openapi/oauth-callback.html?username=player1&password=pass111");
            // Kept so the test can check at the end that this same dialog closes.
            Dialog retry = ServicesUiTest.latest("AlResultHandlerNetworkErrorRetry");
            click("Retry"); // fails again: a toast over the same dialog
            await(() -> ResHelper.getString("m4399_ope_network_error").equals(ShadowToast.getTextOfLatestToast()));
            // A failing Retry shows a toast but must leave exactly one NetworkErrorDialog shown,
            // never a second stacked on it.
            assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof NetworkErrorDialog).count());
            // With the failure switched off, the next Retry succeeds, the dialog closes and the
            // server counts one report for uid 10001.
            server.config.set("activated_fail", "0");
            click("Retry");
            await(() -> !retry.isShowing());
            assertEquals(1, server.state.table("activations").get("10001").optInt("reported"));
        } finally {
            server.config.set("exclusive", "0");
            server.config.set("activated", "");
            server.config.set("activated_fail", "0");
        }
    }

    /**
     * Only the package name, version name and application info are set.
     */
    private static void box(String version) {
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = version;
        box.applicationInfo = new ApplicationInfo();
        box.applicationInfo.packageName = box.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
    }

    /** Answers the checker's next CHECK_GAME_PAID request as the game box would (null: no answer). */
    private static void answer(Activity checker, Intent data) {
        // startedIntent waits for the request, and the action check makes sure the reply goes to
        // the paid check.
        Intent check = startedIntent();
        assertEquals(CHECK, check.getAction());
        shadowOf(checker).receiveResult(check, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        // A condition that already holds still idles the main looper once, so the checker has
        // handled the reply before the test reads its views.
        await(() -> true);
    }

    /** The shown view with this text in the activity. */
    private static View view(Activity a, String text) {
        // Breadth-first walk that grows the list while indexing it; only shown views match, so
        // hidden text left by an earlier answer is passed over.
        List<View> views = new ArrayList<>();
        views.add(a.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
                return v;
            }
            for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
                views.add(((ViewGroup) v).getChildAt(c));
            }
        }
        // Fails rather than returning null, so a missing text stops the test at this step.
        throw new AssertionError("no " + text);
    }
}
