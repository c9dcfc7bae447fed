/*
 * Checks where the SDK start ends under different server setups: a fresh install, a missing flag
 * file, a single-player start, a maintenance notice, an upgrade, an unknown game key, a repeated
 * init and the integration check. Tests that flip a server switch set it back in finally, because
 * the server is shared. calls, filled by the base listener, shows what the game was told; "init
 * false " means success false with an empty uid.
 */
package cn.m4399.operate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SdkStartTest extends SdkTestBase {

    @Test
    public void freshInstallEndsInTheLogInPopup() throws Exception {
        init("example-game");
        // The init reports false with an empty uid, and the start then goes on to an
        // InterceptDialog.
        assertEquals(Arrays.asList("init false "), calls);
        await(() -> shown("InterceptDialog"));
        // The device identity went with the config request.
        JSONObject device = server.state.table("devices").get("example-game");
        assertFalse(device.optString("DEVICE_IDENTIFIER").isEmpty());
    }

    // A fresh install has no lint flag file yet: the start reads it as absent, printing no stack trace.
    @Test
    public void absentFilesPrintNoStackTrace() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // stderr goes to a buffer only around the init and is restored in finally, so a failing
        // init still leaves System.err as it was.
        System.setErr(new PrintStream(err, true));
        try {
            init("example-game");
        } finally {
            System.setErr(stderr);
        }
        assertFalse(err.toString(), err.toString().contains("FileNotFoundException"));
    }

    // The single-player game's start: SingleGame.init tells the game's OpeInitedListener.
    @Test
    public void singleGameInitTellsTheGame() {
        List<String> told = new ArrayList<>();
        // SingleGame.init takes its own callback instead of the base listener, so the wait is on
        // told.
        SingleGame.init(activity, new OperateConfig.Builder(activity).setGameKey("example-game").build(), () -> told.add("inited"));
        await(() -> !told.isEmpty());
    }

    @Test
    public void maintenanceNoticeShowsFirst() {
        server.config.set("notice", "1");
        try {
            OperateCenter.getInstance().setConfig(new OperateConfig.Builder(activity).setGameKey("example-game").build());
            OperateCenter.getInstance().init(activity, listener);
            await(() -> shown("MaintainDialog"));
            // While the MaintainDialog shows, the game has not yet been told any init result.
            assertTrue(calls.isEmpty());
        } finally {
            server.config.set("notice", "0");
        }
    }

    @Test
    public void newerVersionShowsTheUpgradeDialog() {
        server.config.set("upgrade_version_code", "99999");
        try {
            OperateCenter.getInstance().setConfig(new OperateConfig.Builder(activity).setGameKey("example-game").build());
            OperateCenter.getInstance().init(activity, listener);
            await(() -> shown("UpgradeDialog"));
        } finally {
            server.config.set("upgrade_version_code", "0");
        }
    }

    @Test
    public void unknownGameKeyFailsTheInit() {
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(activity).setGameKey("no-such-game").build());
        OperateCenter.getInstance().init(activity, listener);
        // An unknown key ends in a ConfirmDialog; quitting through it reports a failed init and
        // toasts the config-error string.
        await(() -> shown("ConfirmDialog"));
        click(ResHelper.getString("m4399_ope_quit_game"));
        await(() -> !calls.isEmpty());
        assertEquals(Arrays.asList("init false "), calls);
        assertEquals(ResHelper.getString("m4399_ope_init_config_error"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondInitIsRefusedWhileRunningAndReportsAgainWhenDone() {
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(activity).setGameKey("example-game").build());
        OperateCenter.getInstance().init(activity, listener);
        // This second call comes while the first is still running and is refused with no callback,
        // so only one entry arrives.
        OperateCenter.getInstance().init(activity, listener);
        await(() -> !calls.isEmpty());
        assertEquals(1, calls.size());
        // Once the first init is done, a further init reports again straight away, so no await is
        // needed before the check.
        OperateCenter.getInstance().init(activity, listener);
        assertEquals(Arrays.asList("init false ", "init false "), calls);
    }

    @Test
    public void integrationCheckShowsItsIssuesWhenEnabled() {
        server.config.set("lint_show_issues", "1");
        try {
            init("example-game");
            // With lint_show_issues on, the InitIssuesDialog is already shown by the time init's
            // callback has come.
            assertTrue(shown("InitIssuesDialog"));
        } finally {
            server.config.set("lint_show_issues", "0");
        }
    }
}
