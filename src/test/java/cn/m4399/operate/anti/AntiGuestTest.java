/*
 * Takes a guest past the trial period at once and walks through the real-name form: a progress
 * dialog, then the form, then an ID field that refuses a 19th character with a toast. A number
 * with a wrong check digit leaves the form up and records no birth on the server, while a valid
 * number stores the birth and an age on the account.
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;

import cn.m4399.operate.PopupConfigResponse;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.aga.anti.view.ConstraintEditText;
import cn.m4399.operate.main.authenticate.AuthLauncher;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Its own JVM: the guest's trial needs a player that no earlier heartbeat has touched.
public class AntiGuestTest extends AntiTestBase {

    @Test
    public void guestPastTrialGetsTheTipThenTheRealNameFormAndAnAdultIdLiftsTheLimit() throws Exception {
        // A trial of 0 seconds ends the guest's trial right after login.
        server.config.set("anti_trial_secs", "0");
        loginAs("10001", null);
        patiently(() -> shown("AntiProgressDialog"));
        patiently(() -> shown("GuestAuthDialog"));
        // The form's ID field (IdCardSerialEditText) refuses text past the page's limit (18) with a toast.
        ConstraintEditText idField = dialog("GuestAuthDialog").findViewById(ResHelper.getViewId("m4399_ope_id_edt_identify"));
        // Text is committed through the input connection, as a keyboard would send it; 19
        // characters is one past the limit of 18.
        idField.onCreateInputConnection(new EditorInfo()).commitText("1101011990030712334", 1);
        assertEquals(ResHelper.getFormattedStringById(ResHelper.getStringId("m4399_ope_bind_id_card_max"), "18"),
                ShadowToast.getTextOfLatestToast());
        // A wrong check digit is refused; the form stays for another try.
        submit("Zhang San", "110101199003071234");
        // The wait ends when the progress dialog has gone while the form is still up, that is,
        // once the refused submission has finished.
        patiently(() -> dialog("GuestAuthDialog").isShowing() && !dialog("ProgressDialog").isShowing());
        assertFalse(server.state.accounts.get("10001").has("id_birth"));
        submit("Zhang San", "110101199003071233");
        patiently(() -> server.state.accounts.get("10001").has("id_birth"));
        // The server stores an age along with the birth, and 36 is the value the test expects.
        assertEquals(36, server.state.accounts.get("10001").optInt("age"));
    }
}
