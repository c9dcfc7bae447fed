/*
 * Follows the login that starts from the popup shown at `init`: the popup's button, then the
 * agreement dialog, then the web login page. On the page, a certificate error is handed to the
 * WebViewClient with a handler that records what it is told, and the dialog's confirm button is
 * pressed. The test expects only `cancel` to be recorded. The callback URL with the credentials is
 * then sent through `shouldOverrideUrlLoading`. The test checks that uid 10001 is current, that
 * the popup has closed and that a welcome text appears in some window.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.SslErrorHandler;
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
public class AccountLoginTest extends AccountTestBase {

    // The popup's button, the login window's agreement, the web page; the popup closes.
    @Test
    public void loginFromThePopupWithTheRightPassword() {
        init("example-game");
        await(() -> shown("InterceptDialog"));
        Dialog popup = ShadowDialog.getLatestDialog();
        click("Log in");
        await(() -> shown("AgreementDialog"));
        click("Agree");
        // A page whose certificate fails is not loaded: the dialog's button cancels the load.
        ActivityController<? extends Activity> page = started();
        WebView web = (WebView) find(page.get().getWindow().getDecorView(), WebView.class);
        List<String> answers = new ArrayList<>();
        // The SslError argument is null. The anonymous handler only records which of its methods
        // the client calls.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        }, null);
        // Pressing confirm on the dialog raised by the certificate error.
        click(ResHelper.getString("m4399_action_confirm"));
        // Exactly one answer, and it is `cancel`. `proceed` was never called.
        assertEquals(Arrays.asList("cancel"), answers);
        // `true` means the client handles the callback URL itself instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                CALLBACK + "?username=player1&password=pass111"));
        await(() -> "10001".equals(OperateCenter.getInstance().getCurrentAccount().getUid()));
        // A successful login closes the popup that was shown at `init`.
        assertFalse(popup.isShowing());
        // `onScreen` searches every window, so the welcome text is found whether it is in a toast
        // or in some other window.
        await(() -> onScreen("Welcome back, Player One!"));
    }
}
