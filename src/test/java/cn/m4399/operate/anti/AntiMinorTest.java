/*
 * Covers a minor's play-time and payment limits: a daily allowance so short that the countdown
 * ends in the AgaDialog, whose Exit game button logs the player out. It also covers a child's
 * recharge, which the pay page stops with the AgaDialog titled as the spending limit. Each test
 * sets the server's rules, logs in with a birth date, and then drives the screens.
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.PopupConfigResponse;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.aga.anti.view.ConstraintEditText;
import cn.m4399.operate.anti.heartbeat.AgaDialog;
import cn.m4399.operate.main.authenticate.AuthLauncher;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Its own JVM: the minor's countdown needs a player that no earlier heartbeat has touched.
public class AntiMinorTest extends AntiTestBase {

    @Test
    public void minorNearTheLimitGetsTheCountdownWhichEndsInTheOfflineDialog() throws Exception {
        // A 10-second daily allowance makes the limit arrive shortly after login.
        server.config.set("anti_minor_daily_secs", "10");
        loginAs("10002", "20150307");
        patiently(() -> shown("AgaDialog"));
        click("Exit game");
        patiently(() -> calls.contains("logout"));
    }

    @Test
    public void aChildsPaymentMeetsTheSpendingLimitDialog() throws Exception {
        // No curfew, so no play-time popup comes between; a child under 8 may not pay at all.
        server.config.set("pay_channels", "126").set("anti_curfew_start", "0").set("anti_curfew_end", "0");
        loginAs("10002", "20200307");
        patiently(() -> calls.contains("login true"));
        // The callback records the result code, though the test ends at the limit dialog.
        OperateCenter.getInstance().recharge(activity, new Order(6, "mark-child"), (success, code, msg) -> calls.add("pay " + code));
        android.content.Intent[] page = new android.content.Intent[1];
        // A one-element array lets the lambda keep the started intent; the plain await is enough
        // here, as no play-time tick is involved.
        await(() -> (page[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The recharge page is built by hand from that intent, because Robolectric records started
        // activities without running them.
        Robolectric.buildActivity(RechargeActivity.class, page[0]).setup();
        patiently(() -> view("Pay now") != null);
        view("Pay now").performClick();
        patiently(() -> shown("AgaDialog"));
        assertEquals("Spending limit for minors", ((AgaDialog) dialog("AgaDialog")).titleText);
    }
}
