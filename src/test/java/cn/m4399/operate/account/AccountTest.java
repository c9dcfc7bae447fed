/*
 * Covers three separate parts of the account code. `setServerId` must refuse bad ids with a toast
 * and keep "0", and store a valid one as typed. `AccountHistory` must keep the five newest
 * distinct names, newest first. `deliverResult` in `AccountLoginManager` must map result codes and
 * clear its callback after each delivery. The callback is a private field, so it is set by
 * reflection before each case.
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

public class AccountTest extends AccountTestBase {

    // SetServerId takes digits up to ten, not "0".
    @Test
    public void setServerIdChecksTheId() {
        login("player1", "pass111");
        // Rejected in turn: "0", a non-digit character, and eleven digits, which is one more than
        // ten.
        for (String bad : Arrays.asList("0", "1a", "12345678901")) {
            AccountManager.setServerId(bad);
            // The toast is posted to the main looper, so it needs a short idle before it can be
            // read.
            idle(50);
            assertEquals(ResHelper.getString("m4399_ope_api_account_server_error"), ShadowToast.getTextOfLatestToast());
            // After each rejection the stored server stays "0".
            assertEquals("0", SdkFacade.getInstance().getUser().server);
        }
        // Ten digits with leading zeros are accepted and stored exactly as given.
        AccountManager.setServerId("0012345678");
        assertEquals("0012345678", SdkFacade.getInstance().getUser().server);
        // Setting the server id leaves the logged-in user's name as it was.
        assertEquals("player1", AccountManager.getUser().getName());
    }

    // The history keeps the last five accounts, newest first, without repeats.
    @Test
    public void historyKeepsFiveAccounts() throws Exception {
        init("example-game");
        // A device that has used the SDK before holds the history file; PropertiesFile never creates one.
        assertTrue(new java.io.File(cn.m4399.operate.AppContext.getInstance().getFilesDir(), "history_accounts.properties").createNewFile());
        // Trace: after "a" to "f" the list is f,e,d,c,b, because "a" is pushed out at six names.
        // Saving "c" again moves it to the front without a duplicate, giving c,f,e,d,b.
        for (String name : Arrays.asList("a", "b", "c", "d", "e", "f", "c")) {
            AccountHistory.saveAccount(name);
        }
        assertEquals("c,f,e,d,b", AccountHistory.loadAccounts());
    }

    // deliverResult: 0/100/200 become 16, listed codes pass, others become 25; 607/608 always fail.
    @Test
    public void deliverResultMapsTheCodes() throws Exception {
        // Each pair is {code passed in, code expected}. 18 and 607 pass through unchanged, and 404
        // is not listed, so it becomes 25.
        int[][] cases = {{0, 16}, {100, 16}, {200, 16}, {18, 18}, {607, 607}, {404, 25}};
        Field callback = AccountLoginManager.class.getDeclaredField("loginCallback");
        callback.setAccessible(true);
        for (int[] c : cases) {
            // Set again for every case, because each delivery leaves no callback for the next one.
            callback.set(AccountLoginManager.getInstance(), (cn.m4399.operate.ResultCallback4<UserModel>) results::add);
            AccountLoginManager.getInstance().deliverResult(new AlResult<>(c[0], true, "m", new UserModel()));
            AlResult<UserModel> r = results.remove(0);
            assertEquals(c[1], r.code());
            // Every case is passed in as successful, and only 607 is expected to come out as a
            // failure.
            assertEquals(c[0] != 607, r.success());
        }
        // With no callback set, this delivery reaches nobody and adds nothing to `results`.
        AccountLoginManager.getInstance().deliverResult(new AlResult<>(0, true, "m", new UserModel()));
        assertTrue(results.isEmpty());
    }
}
