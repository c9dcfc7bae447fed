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
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.aga.anti.view.ConstraintEditText;
import cn.m4399.operate.main.authenticate.AuthLauncher;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The anti-addiction watch after login, against the stand-in's heartbeat rules: what its tests share.
 */
public abstract class AntiTestBase extends SdkTestBase {

    @Before
    public void gameTask() throws Exception {
        // The app heartbeat starts once per process and one banner shows at a time (both static): each test's fresh
        // SdkFacade needs its clock started again, and a banner an earlier test left on screen must not hold the slot.
        for (String[] f : new String[][]{{"HeartbeatMonitor", "initialized"}, {"BannerWindow", "isShown"}}) {
            java.lang.reflect.Field field = Class.forName("cn.m4399.operate." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, false);
        }
        // The game's own task, as getRunningTasks gives it on a device.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, activity.getClass());
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    @After
    public void resetRules() {
        forgetSession();
        server.config.set("anti_trial_secs", "3600").set("anti_minor_daily_secs", "5400").set("anti_fail", "0")
                .set("anti_review", "0").set("heartbeat_secret", "").set("heartbeat_interval", "60")
                .set("anti_curfew_start", "22").set("anti_curfew_end", "8");
    }

    /** Starts the SDK and logs the account in with a saved session, as the start does; the watch begins. */
    void loginAs(String uid, String birth) throws Exception {
        JSONObject account = server.state.accounts.get(uid);
        account.remove("review");
        account.remove("review_birth");
        account.remove("id_birth");
        if (birth != null) {
            account.put("id_birth", birth);
        }
        server.state.table("anti_players").remove(uid);
        server.config.set("heartbeat_interval", "5");
        String state = "anti" + System.nanoTime();
        server.state.sessions.put(state, new JSONObject().put("uid", uid));
        init("example-game");
        // This device agreed to the current protocol at an earlier log-in.
        Prefs.putString("key_auth_agreement_protocol", "1");
        UserModel user = SdkFacade.getInstance().getUser();
        user.uid = uid;
        user.state = state;
        user.accessToken = account.optString("access_token");
        // The start's own log-in with a saved session.
        SdkFacade.getInstance().login(activity, r -> calls.add("login " + r.success()));
    }

    /** await with room for the play-time ticks: the main looper's clock runs behind on a busy machine. */
    static void patiently(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 3 && !condition.getAsBoolean(); i++) {
            try {
                await(condition);
            } catch (AssertionError e) {
                // Another round.
            }
        }
        await(condition);
    }

    static android.app.Dialog dialog(String simpleName) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getClass().getSimpleName().equals(simpleName)) {
                return d;
            }
        }
        throw new AssertionError("not shown: " + simpleName);
    }

    /** The shown view with this text in any window (dialog, banner, activity), or null. */
    static android.view.View view(String text) {
        java.util.List<android.view.View> views = new java.util.ArrayList<>(android.view.WindowManagerGlobal.getInstance().getWindowViews());
        for (int i = 0; i < views.size(); i++) {
            android.view.View v = views.get(i);
            if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
                return v;
            }
            for (int c = 0; v instanceof android.view.ViewGroup && c < ((android.view.ViewGroup) v).getChildCount(); c++) {
                views.add(((android.view.ViewGroup) v).getChildAt(c));
            }
        }
        return null;
    }

    /** Fills the real-name form and submits it. */
    static void submit(String name, String id) {
        android.app.Dialog form = dialog("GuestAuthDialog");
        ((TextView) form.findViewById(ResHelper.getViewId("m4399_ope_id_edt_name"))).setText(name);
        ((TextView) form.findViewById(ResHelper.getViewId("m4399_ope_id_edt_identify"))).setText(id);
        form.findViewById(ResHelper.getViewId("m4399_ope_id_tv_commit")).performClick();
    }
}
