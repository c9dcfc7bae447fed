/*
 * Runs a login in which the fake server asks the player to bind a phone, then skips the binding
 * and checks that the login still finishes. The config key is set before `init` so the server
 * sends the binding request from the start. The test goes through the agreement dialog and the web
 * form, then waits for the bind-phone page to open. Nothing is reported until that page is
 * dismissed. The `finally` block clears the key, so later logins that share the server config see
 * no binding request.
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
public class AccountBindPhoneTest extends AccountTestBase {

    // The server asks to bind a phone; skipping is allowed and the login goes on.
    @Test
    public void bindPhoneCanBeSkipped() {
        // Set before `init` and `login`, so the server sends the binding request in answer to this
        // login.
        server.config.set("bind_phone", "skip");
        try {
            init("example-game");
            AccountManager.login(activity, AccountManager.TYPE_LOGIN, results::add);
            await(() -> shown("AgreementDialog"));
            click("Agree");
            ActivityController<? extends Activity> page = submit("player2", "pass222");
            // `started()` gives the next activity the SDK launched after the web page, which here
            // should be the bind-phone page.
            ActivityController<? extends Activity> bind = started();
            // The extra holds the fragment's fully qualified class name. Removing the package
            // prefix leaves only the nested class name to compare.
            assertEquals("LoginBindPhone$BindPhoneFragment", bind.getIntent().getStringExtra("AbsActivity.KEY_ENTRY_FRAGMENT")
                    .replace("cn.m4399.operate.account.", ""));
            // The login callback is held back while the bind-phone page is open.
            assertTrue(results.isEmpty());
            // The right navigation button on the page is the control that skips binding.
            find(bind.get().getWindow().getDecorView(), "m4399_operate_nav_right").performClick();
            // Taking the page through pause, stop and destroy runs its teardown, and the login
            // result is expected only after that.
            bind.pause().stop().destroy();
            await(() -> !results.isEmpty());
            // 16 is the code that `deliverResult` gives for the successful server codes 0, 100 and
            // 200, as `AccountTest` checks.
            assertEquals(16, results.get(0).code());
        } finally {
            // Clear the key even if an assertion failed, so no later login is asked to bind.
            server.config.set("bind_phone", "");
        }
    }
}
