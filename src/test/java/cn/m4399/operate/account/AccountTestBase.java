/*
 * Shared setup and helpers for the account tests, built on `SdkTestBase`. It provides `init`,
 * `await`, `shown`, `click`, `started`, `calls`, `server` and `activity`. `login` takes a fresh
 * device through the agreement dialog and the web form to a successful result. `submit` stands in
 * for the page by handing the callback URL to the WebViewClient. `restart` simulates a new process
 * by resetting three static fields and making a new activity. `find` and `onScreen` search view
 * trees breadth-first.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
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

/** What the account tests share: login through the web page, restarts, finding views. */
public abstract class AccountTestBase extends SdkTestBase {
    /**
     * The URL the login page would navigate to. `submit` appends `username` and `password` as
     * query parameters to it.
     */
    static final String CALLBACK = "https://m.api.example/openapi/oauth-callback.html";
    /**
     * Collects each login callback result in arrival order. Tests read index 0 or remove entries
     * as they go.
     */
    final List<AlResult<UserModel>> results = new ArrayList<>();

    /** Each test starts on a device that has not agreed to the login window yet. */
    @org.junit.Before
    public void forgetAgreements() {
        // With no stored agreement, every login shows AgreementDialog again, and the helpers rely
        // on that dialog appearing.
        server.state.table("agreements").clear();
    }

    /** Inits and logs in through AccountManager.login and the web page. */
    void login(String name, String password) {
        init("example-game");
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, results::add);
        await(() -> shown("AgreementDialog"));
        click("Agree");
        submit(name, password);
        // The result arrives asynchronously once the server accepts the form.
        await(() -> !results.isEmpty());
        // Removing the result leaves `results` empty for whatever the test does next.
        assertTrue(results.remove(0).success());
        // Tests then see only the listener calls made after this login.
        calls.clear();
    }

    /** Opens the web login page the SDK started and submits its form as the page would. */
    ActivityController<? extends Activity> submit(String name, String password) {
        // `started()` gives the activity the SDK launched for the web login.
        ActivityController<? extends Activity> page = started();
        WebView web = (WebView) find(page.get().getWindow().getDecorView(), WebView.class);
        // `true` means the client took the callback URL instead of loading it, which is the path a
        // real page would take. The name and password are not URL-encoded, so they must be plain
        // text without special characters.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                CALLBACK + "?username=" + name + "&password=" + password));
        return page;
    }

    /** A new process: the SDK's static state is gone, the app's data is kept. */
    void restart() throws Exception {
        // A new activity stands in for the new process's host activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each row is a class, a static field name and the value it is reset to: `initState` to 0,
        // `sInitialized` to false, and `SdkFacade.instance` to null. Files and other app data are
        // not touched.
        for (Object[] f : new Object[][]{{SdkInitializer.class, "initState", 0}, {SdkInitializer.class, "sInitialized", false},
                {SdkFacade.class, "instance", null}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, f[2]);
        }
        // Cleared so that calls from the old process are not mixed with the new one.
        calls.clear();
    }

    static void idle(long ms) {
        // Advances the main looper's clock by `ms`, running every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    static void type(View root, String id, String text) {
        ((TextView) find(root, id)).setText(text);
    }

    /**
     * Breadth-first search that uses the list as a queue: the index moves forward while children
     * are appended at the end. A `Class` matches by `isInstance` and a String matches by its
     * resource id. The first match in level order is returned. If nothing matches, an
     * AssertionError is thrown.
     */
    static View find(View root, Object idOrClass) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            // The root itself is tested first, so a root that matches is returned at once.
            if (idOrClass instanceof Class ? ((Class<?>) idOrClass).isInstance(v) : v.getId() == ResHelper.getViewId((String) idOrClass)) {
                return v;
            }
            for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
                views.add(((ViewGroup) v).getChildAt(c));
            }
        }
        throw new AssertionError("no view " + idOrClass);
    }

    static boolean onScreen(String text) {
        // Starts from the root view of every window, so dialogs and toasts are searched as well as
        // activities.
        List<View> views = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            // `contentEquals` requires the whole text to match exactly, not just part of it.
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                return true;
            }
            for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
                views.add(((ViewGroup) v).getChildAt(c));
            }
        }
        // Every view in every window was checked without a match.
        return false;
    }
}
