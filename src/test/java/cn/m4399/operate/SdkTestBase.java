package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.SdkFacade;
import standin.server.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server, points the SDK at it, and starts the SDK as a game does; each test
 * method begins with the start's own state cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static StandInServer server;
    protected Activity activity;
    /** The listener callbacks, in order: "init true|false uid", "logout", "switch true|false uid". */
    protected final List<String> calls = new ArrayList<>();

    protected final OperateCenter.OnInitGlobalListener listener = new OperateCenter.OnInitGlobalListener() {
        @Override
        public void onInitFinished(boolean success, User user) {
            calls.add("init " + success + " " + user.getUid());
        }

        @Override
        public void onUserAccountLogout(boolean isQuit) {
            calls.add("logout");
        }

        @Override
        public void onSwitchUserAccountFinished(boolean success, User user) {
            calls.add("switch " + success + " " + user.getUid());
        }
    };

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = StandInServer.start();
            System.setProperty("m4399.operate.server", server.baseUrl());
        }
        // The comment prompt comes a while after login and would land in a later test: off unless a test turns it on.
        server.config.set("comment", "0");
        set(SdkInitializer.class, "initState", 0);
        set(SdkInitializer.class, "sInitialized", false);
        set(SdkFacade.class, "instance", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Logs the player out, so that the next start finds no saved session to log in again. */
    protected static void forgetSession() {
        if (AppContext.getContext() != null && !AccountManager.getUser().getUid().isEmpty()) {
            OperateCenter.getInstance().logout();
        }
    }

    /** Waits until no request is out, so that late answers land in this test and not in the next one. */
    protected static void awaitNoRequestOut() throws Exception {
        awaitNoRequestOut("");
    }

    /** Waits until no request whose URL holds this part is out. */
    protected static void awaitNoRequestOut(String urlPart) throws Exception {
        Field queue = Class.forName("cn.m4399.operate.support.network.NetworkClient").getDeclaredField("queue");
        queue.setAccessible(true);
        if (queue.get(null) != null) {
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<?> requests = (Set<?>) current.get(queue.get(null));
            await(() -> {
                synchronized (requests) {
                    for (Object request : requests) {
                        if (((Request<?>) request).getUrl().contains(urlPart)) {
                            return false;
                        }
                    }
                    return true;
                }
            });
        }
    }

    protected static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Inits the SDK with the game key and waits for onInitFinished. */
    protected void init(String gameKey) {
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(activity).setGameKey(gameKey).build());
        OperateCenter.getInstance().init(activity, listener);
        await(() -> !calls.isEmpty());
    }

    /** Runs the main looper while other threads (network) work, until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent the SDK started, waited for. */
    protected static Intent startedIntent() {
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** The next activity the SDK started, created; an intent for another app is passed over. */
    protected static ActivityController<? extends Activity> started() {
        Intent intent = startedIntent();
        while (intent.getComponent() == null) {
            intent = startedIntent();
        }
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the view showing this text in the latest dialog. */
    protected static void click(String text) {
        List<View> views = new ArrayList<>();
        views.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (v instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) {
                    views.add(((ViewGroup) v).getChildAt(c));
                }
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** Whether a dialog of the class with this simple name has been shown. */
    protected static boolean shown(String simpleName) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getClass().getSimpleName().equals(simpleName)) {
                return true;
            }
        }
        return false;
    }
}
