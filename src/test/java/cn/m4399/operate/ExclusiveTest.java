package cn.m4399.operate;

import android.app.Dialog;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;

import com.ishumei.mirror.smantifraud.SmAntiFraud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The exclusive facade and its activation gate, crash capture, the device fingerprint. */
public class ExclusiveTest extends SdkTestBase {
    private final List<AlResult<?>> results = new ArrayList<>();

    /** A player left logged in, or the device's agreement, would carry over to the next test's login. */
    @After
    public void forget() {
        forgetSession();
        server.state.table("agreements").clear();
    }

    // The gate refuses the player until the server activates them; then the facade's calls pass.
    @Test
    public void gateRefusesUntilTheServerActivatesThePlayer() {
        server.config.set("exclusive", "1");
        server.config.set("comment", "0");
        try {
            OperateFacade.getInstance().init(activity, new OperateConfig.Builder(activity).setGameKey("example-game").build(),
                    () -> results.add(AlResult.OK));
            await(() -> !results.isEmpty());
            results.clear();
            login();
            await(() -> shown("ActivationDialog"));
            OperateFacade.getInstance().checkPayReady(activity, results::add);
            long until = System.currentTimeMillis() + 1500;
            await(() -> System.currentTimeMillis() > until);
            assertTrue(results.isEmpty());
            assertTrue(ServicesUiTest.latest("ActivationDialog").isShowing());
            server.config.set("activated", SdkFacade.getInstance().getUser().uid);
            OperateFacade.getInstance().checkPayReady(activity, results::add);
            await(() -> !results.isEmpty());
            assertTrue(results.get(0).success());
            OperateFacade.getInstance().showGameDetail2(activity);
            await(() -> shown("DownloadDialog"));
        } finally {
            server.config.set("exclusive", "0");
            server.config.set("comment", "1");
            server.config.set("activated", "");
        }
    }

    // A failed check (no player logged in: 606) ends in the refusal dialog, with the server's message.
    @Test
    public void failedCheckIsRefusedWithTheServersMessage() {
        server.config.set("exclusive", "1");
        try {
            init("example-game");
            OperateFacade.getInstance().checkPayReady(activity, results::add);
            Dialog refusal = ServicesUiTest.latest("ActivationDialog");
            assertTrue(ServicesUiTest.has(refusal, "not logged in"));
            refusal.findViewById(ResHelper.getViewId("m4399_ope_id_ib_close")).performClick();
            assertFalse(results.get(0).success());
        } finally {
            server.config.set("exclusive", "0");
        }
    }

    // The refusal's countdown checks again and again until the server activates the player; the login then goes through.
    @Test
    public void countdownChecksAgainUntilActivated() {
        server.config.set("exclusive", "1").set("activation_countdown", "300");
        try {
            init("example-game");
            login();
            Dialog refusal = ServicesUiTest.latest("ActivationDialog");
            long until = System.currentTimeMillis() + 1500;
            await(() -> System.currentTimeMillis() > until);
            server.config.set("activated", SdkFacade.getInstance().getUser().uid);
            await(() -> !refusal.isShowing());
        } finally {
            server.config.set("exclusive", "0");
            server.config.set("activated", "");
            server.state.table("activations").clear();
        }
    }

    // A crash in the game's code is written to a file and sent at the next start.
    @Test
    public void crashIsWrittenAndSentAtTheNextStart() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);
        init("example-game");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("game broke"));
        File dir = new File(AppContext.getInstance().getRootDir(), "crash");
        assertEquals(1, dir.listFiles().length);
        startServer();
        calls.clear();
        init("example-game");
        await(() -> server.state.table("crashes").values().stream().anyMatch(c -> c.toString().contains("game broke")));
        await(() -> dir.listFiles().length == 0);
    }

    // After the player's agreement a start fetches the device's fingerprint id; the next start's config request carries it.
    @Test
    public void fingerprintGoesWithTheConfigRequest() throws Exception {
        init("example-game");
        Prefs.putBoolean("key_need_agree", false); // as the agreement dialog's Agree leaves it
        startServer();
        calls.clear();
        init("example-game");
        await(() -> !SmAntiFraud.getDeviceId().isEmpty());
        startServer();
        calls.clear();
        init("example-game");
        JSONObject device = server.state.table("devices").get("example-game");
        assertEquals(SmAntiFraud.getDeviceId(), device.optString("DEVICE_IDENTIFIER_SM"));
        assertTrue(device.has("DEVICE_MODEL"));
    }

    private void login() {
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, r -> { });
        await(() -> shown("AgreementDialog"));
        click("Agree");
        WebView web = ServicesUiTest.find(started().get().getWindow().getDecorView(), WebView.class);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://m.api.example/openapi/oauth-callback.html?username=player1&password=pass111");
    }
}
