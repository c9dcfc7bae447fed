/*
 * Logs player1 in, calls logout, and checks three results: the listener is told, the popup comes
 * back, and the current uid is empty. Last, it waits until the server has dropped the session.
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
public class AccountLogoutTest extends AccountTestBase {

    // Logout ends the session, tells the listener and shows the popup again.
    @Test
    public void logoutEndsTheSession() {
        login("player1", "pass111");
        // The state token is read before logout, because it is needed afterwards to look up the
        // server session.
        String state = AccountManager.getUser().getState();
        OperateCenter.getInstance().logout();
        // Both the listener call and the popup are awaited, because they arrive asynchronously.
        await(() -> calls.contains("logout") && shown("InterceptDialog"));
        assertEquals("", OperateCenter.getInstance().getCurrentAccount().getUid());
        // The server removes the session only when the logout request reaches it, so this check
        // waits as well.
        await(() -> !server.state.sessions.containsKey(state));
    }
}
