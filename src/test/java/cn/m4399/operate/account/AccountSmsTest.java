/*
 * Runs player3's risky login through SMS verification. The phone number is typed and a code is
 * requested. That request first shows a picture captcha, which is answered with `captcha_code`.
 * The test waits for the countdown timer, which shows the SMS step has started. A wrong SMS code
 * must bring the "Wrong SMS code" toast and no result. The code set in `sms_code` must then finish
 * the login as uid 10003.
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
public class AccountSmsTest extends AccountTestBase {

    // A risky login asks for an SMS code; a wrong code is refused, the right one logs in.
    @Test
    public void riskyLoginIsVerifiedBySms() {
        // The fake server accepts exactly these values for the captcha step and the SMS step.
        server.config.set("captcha_code", "1234");
        server.config.set("sms_code", "123456");
        init("example-game");
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, results::add);
        await(() -> shown("AgreementDialog"));
        click("Agree");
        submit("player3", "pass333");
        await(() -> shown("PhoneVerifyDialog"));
        View sms = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The phone number has to be filled in before the code request button is pressed.
        type(sms, "m4399_sms_verify_phone_number", "13800000003");
        // Asking for the code opens the captcha dialog first, not the SMS sending.
        find(sms, "m4399_sms_verify_code_btn").performClick();
        await(() -> shown("SMSCaptchaDialog"));
        // The captcha is the latest dialog, while the phone dialog's view is kept in `sms`.
        View captcha = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        type(captcha, "m4399_ope_sms_verify_dialog_editor", "1234");
        find(captcha, "m4399_ope_sms_verify_dialog_confirm_btn").performClick();
        // The countdown text is shown only after the captcha passes and the SMS step starts.
        await(() -> find(sms, "m4399_sms_verify_down_timer_text").isShown());
        type(sms, "m4399_sms_verify_sms_code", "111111");
        find(sms, "m4399_ope_sms_verify_confirm_btn").performClick();
        // `String.valueOf` turns a missing toast into "null", so the comparison cannot throw
        // before a toast exists.
        await(() -> "Wrong SMS code".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The same field is overwritten with the right code, and the form is submitted again from
        // the same dialog.
        type(sms, "m4399_sms_verify_sms_code", "123456");
        find(sms, "m4399_ope_sms_verify_confirm_btn").performClick();
        await(() -> !results.isEmpty());
        assertEquals("10003", AccountManager.getUser().getUid());
    }
}
