/*
 * Checks that a session the server marks as kicked leads to a countdown dialog and then a logout.
 * The server's check interval and countdown are shortened to 1 and 2 seconds, so the whole
 * sequence fits in a few seconds of looper time. The static `initialized` flag of
 * `HeartbeatMonitor` is reset by reflection, so that monitoring starts again for this login. The
 * session is then marked as kicked directly in the server state, keyed by the user's state token.
 * `finally` restores 60 and 30.
 */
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

// Its own JVM: it needs a start that no earlier login has touched.
public class AccountKickOffTest extends AccountTestBase {

    // The abnormal check's 105 counts down and logs the player out.
    @Test
    public void kickOffCountsDownAndLogsOut() throws Exception {
        // A 1-second interval lets the abnormal check run soon after login.
        server.config.set("abnormal_check_interval", "1");
        // A 2-second countdown, which the 2500 ms idle below goes past.
        server.config.set("kickoff_secs", "2");
        try {
            // The flag is static, so it has to be set back to false before the monitor will start
            // for this login.
            Field started = Class.forName("cn.m4399.operate.HeartbeatMonitor").getDeclaredField("initialized");
            started.setAccessible(true);
            started.set(null, false);
            login("player1", "pass111");
            // Server sessions are keyed by the state value the SDK holds for the user. Marking the
            // session as kicked is what the next check reports.
            server.state.sessions.get(AccountManager.getUser().getState()).put("kicked", true);
            await(() -> shown("KickoffDialog"));
            // The dialog appears before the logout. The logout waits for the countdown.
            assertFalse(calls.contains("logout"));
            // 2500 ms of looper time is more than the 2-second countdown.
            idle(2500);
            await(() -> calls.contains("logout"));
            assertEquals("", AccountManager.getUser().getUid());
        } finally {
            server.config.set("abnormal_check_interval", "60");
            server.config.set("kickoff_secs", "30");
        }
    }
}
