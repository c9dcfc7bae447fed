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

// Its own JVM: the minor's countdown needs a player that no earlier heartbeat has touched.
public class AntiMinorTest extends AntiTestBase {

    @Test
    public void minorNearTheLimitGetsTheCountdownWhichEndsInTheOfflineDialog() throws Exception {
        server.config.set("anti_minor_daily_secs", "10");
        loginAs("10002", "20150307");
        patiently(() -> shown("AgaDialog"));
        click("Exit game");
        patiently(() -> calls.contains("logout"));
    }
}
