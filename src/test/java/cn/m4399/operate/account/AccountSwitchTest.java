/*
 * Tests the account switch that `loginAlt` starts with `TYPE_CHANGE` after player1 has logged in.
 * The first test checks that player2 becomes the user, that the listener records "switch true
 * 10002", and that the callback gets code 16. The second test waits for pending requests to
 * finish, simulates a new process and expects the first `init` call to report player2. This shows
 * that player1's session was the one ended.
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
public class AccountSwitchTest extends AccountTestBase {

    // The user centre's switch replaces the first account and tells the listener.
    @Test
    public void switchAccountReplacesTheUser() {
        login("player1", "pass111");
        // `loginAlt` opens the web page directly, so `submit` follows without an agreement step.
        AccountManager.loginAlt(activity, AccountManager.TYPE_CHANGE, results::add);
        submit("player2", "pass222");
        await(() -> calls.contains("switch true 10002"));
        assertEquals("10002", AccountManager.getUser().getUid());
        // `login` emptied `results`, so index 0 is the switch's own result.
        assertEquals(16, results.get(0).code());
    }

    // The switch ends the session switched away from, so the next start logs player2 in again.
    @Test
    public void switchEndsTheSessionSwitchedAwayFrom() throws Exception {
        login("player1", "pass111");
        AccountManager.loginAlt(activity, AccountManager.TYPE_CHANGE, results::add);
        submit("player2", "pass222");
        await(() -> calls.contains("switch true 10002"));
        // `restart` throws away static state, so the server must have finished the switch's
        // requests first.
        awaitNoRequestOut();
        restart();
        init("example-game");
        // `restart` cleared the recorded calls, so index 0 is the first call of the new start.
        assertEquals("init true 10002", calls.get(0));
    }
}
