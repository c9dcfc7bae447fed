/*
 * Tests the comment prompt that follows a login: it shows after login when the server allows it, a
 * restart's auto-login checks only once, and the daily and total limits are stored in Prefs as
 * "date,count". Session and agreement state are cleared after each test, so every login passes
 * through the AgreementDialog again.
 */
package cn.m4399.operate.main.comment;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The comment prompt after login and its limits. */
public class CommentPromptTest extends SdkTestBase {
    private final List<AlResult<UserModel>> results = new ArrayList<>();

    /** A player left logged in, or the device's agreement, would carry over to the next test's login. */
    @After
    public void forget() {
        // Clearing the agreements table is what makes login() always meet the AgreementDialog.
        forgetSession();
        server.state.table("agreements").clear();
    }

    // After login: check (not commented), type-2 prompt, its timer, then the dialog.
    @Test
    public void promptShowsAWhileAfterLogin() {
        // comment "1" turns the prompt on; comment_cycle is set to 1.
        server.config.set("comment_cycle", "1").set("comment", "1");
        login();
        await(() -> shown("CommentDialog"));
    }

    // One join point, at the end of a login: a start's auto-login checks once.
    @Test
    public void autoLoginChecksOnce() throws Exception {
        login();
        // A new start (the app's data kept) in the same activity.
        set(SdkInitializer.class, "initState", 0);
        set(SdkInitializer.class, "sInitialized", false);
        set(SdkFacade.class, "instance", null);
        // Cleared so that the first record after the restart is the init result checked below.
        calls.clear();
        server.config.set("comment", "1").set("comment_cycle", "600");
        List<String> checks = new ArrayList<>();
        // Counts only finished requests whose URL ends in /comment-check.html.
        RequestQueue.RequestFinishedListener<Object> count = r -> {
            if (r.getUrl().endsWith("/comment-check.html")) {
                checks.add(r.getUrl());
            }
        };
        // NetworkClient's queue is a static field, reached by reflection to attach the counter.
        Field queue = Class.forName("cn.m4399.operate.support.network.NetworkClient").getDeclaredField("queue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(null)).addRequestFinishedListener(count);
        // The finally block removes the listener so it does not stay on the shared static queue
        // for later tests.
        try {
            init("example-game");
            // The saved session from the first login makes this init log 10001 back in on its own.
            assertEquals("init true 10001", calls.get(0));
            long until = System.currentTimeMillis() + 1500;
            // Waits 1.5 seconds of wall time so that a second check, if any, would have finished.
            await(() -> System.currentTimeMillis() > until);
            assertEquals(1, checks.size());
        } finally {
            ((RequestQueue) queue.get(null)).removeRequestFinishedListener(count);
        }
    }

    @Test
    public void promptLimitsCountTodayAndTheTotal() {
        init("example-game");
        CommentManager manager = SdkFacade.getInstance().commentHolder;
        CommentEntity entity = new CommentEntity();
        entity.times = 2;
        entity.totalTimes = 3;
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // With no count stored, neither the daily limit (times 2) nor the total (totalTimes 3) is
        // reached.
        assertFalse(manager.isPromptLimitReached(entity));
        Prefs.putString("key_comment_not_prompt_times", today + ",1");
        // Today's count of 1 is expected to reach the limit when times is 2.
        assertTrue(manager.isPromptLimitReached(entity));
        Prefs.putString("key_comment_not_prompt_times", "2000-01-01,2");
        // An older date with a count of 2 stays below the total of 3; the same date with 3 reaches
        // it.
        assertFalse(manager.isPromptLimitReached(entity));
        Prefs.putString("key_comment_not_prompt_times", "2000-01-01,3");
        assertTrue(manager.isPromptLimitReached(entity));

        Prefs.putString("key_comment_experience_again_times", "2000-01-01,5");
        // For the experience limit the test expects an older date not to count, even with 5; only
        // a count of 2 dated today reaches it.
        assertFalse(manager.isExperienceLimitReached(entity));
        Prefs.putString("key_comment_experience_again_times", today + ",1");
        assertFalse(manager.isExperienceLimitReached(entity));
        Prefs.putString("key_comment_experience_again_times", today + ",2");
        assertTrue(manager.isExperienceLimitReached(entity));
    }

    /** Inits and logs player1 in through the web page. */
    private void login() {
        init("example-game");
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, results::add);
        // The callback URL given to the web client below carries the player's credentials, which
        // completes the login.
        await(() -> shown("AgreementDialog"));
        click("Agree");
        WebView web = find(started().get().getWindow().getDecorView());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://m.api.example/openapi/oauth-callback.html?username=player1&password=pass111");
        await(() -> !results.isEmpty());
    }

    /**
     * Searches the tree breadth-first and fails the test instead of returning null.
     */
    private static WebView find(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof WebView) {
                return (WebView) views.get(i);
            }
            for (int c = 0; views.get(i) instanceof ViewGroup && c < ((ViewGroup) views.get(i)).getChildCount(); c++) {
                views.add(((ViewGroup) views.get(i)).getChildAt(c));
            }
        }
        throw new AssertionError("no web view");
    }
}
