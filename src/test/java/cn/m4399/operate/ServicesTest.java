/*
 * Exercises the achievement, chart, friendship, cloud archive and platform-user APIs against the
 * test server after a login, using the activity, server, await and dialog helpers inherited from
 * SdkTestBase. Each API call gets a listener from listener() that appends [code, msg, data] to
 * results in arrival order, so code(i) and data(i) wait for and read the i-th answer, and the
 * indices in a test follow its order of calls. A static block copies everything written to
 * System.out into log, so count() can tally the "[server] " lines per request and show whether a
 * call reached the network. Each test calls login() first, which configures and inits the SDK,
 * agrees to any agreement dialog and, unless a saved login already gave account 10001, drives the
 * login page's WebView to its callback URL.
 */
package cn.m4399.operate;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.api.Achievement;
import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.api.ChartItem;
import cn.m4399.operate.api.Friendship;
import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.api.GameChart;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.service.archive.ApiCloudArchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Achievements, charts, friends, cloud archive and the platform user, as a logged-in game calls them. */
public class ServicesTest extends SdkTestBase {
    /** The test key pair's public key; the stand-in's ServicesEndpoints holds its private key. */
    private static final String KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNUDLjxXLBykd4g2rrZhvVSuqY4NFytGeOgsgN0zqsoopOQIwmKynYJ+QQGVaaOnplKZ60ZJhoEe7+HQI7AKsJwdWGdRUt6X5Ke9Xqp5o+PGVlBAVOp+0NLKpWfawY7fDuHUkb2Jl0+nq4lF1FfhbEgAdYNRFRBa0n3HSWE44uSwIDAQAB";
    /** What the stand-in printed ("[server] POST /path -> ..."), to count the requests it took. */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * One entry per listener answer, in the order answers arrive; it is an instance field, so each
     * test starts with an empty list, while the static log keeps growing across tests.
     */
    private final List<Object[]> results = new ArrayList<>();

    static {
        // The real stream is kept before replacing it, so each byte still reaches the console as
        // well as the log.
        PrintStream out = System.out;
        // Autoflush is on, so println output is pushed through write(int) at once and count() sees
        // it as soon as it is printed.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                log.write(b);
            }
        }, true));
    }

    // Before init a call is refused; init a role, progress, the list shows it; the game's achievements.
    @Test
    public void achievements() throws Exception {
        login();
        set(EncryptedRequestBuilder.INSTANCE, "cipher", null);
        Achievement.initRole("role-1", "Hero", listener());
        assertEquals(3, code(0));
        Achievement.init(KEY);
        Achievement.initRole("role-1", "Hero", listener());
        // Waits for the role init (result 1) without asserting, so that the two updates that
        // follow run on an initialised role.
        code(1);
        Achievement.updateAchievement("role-1", "Hero", Achievement.UpdateMode.UPDATE_ADD, "collector", 3, listener());
        Achievement.updateAchievement("role-1", "Hero", Achievement.UpdateMode.UPDATE_MAX, "first_win", 1, listener());
        // Results 1 to 3 are the role init and the two updates; their codes must add up to 0.
        assertEquals(0, code(1) + code(2) + code(3));
        Achievement.getAchievementList("role-1", "Hero", listener());
        // The "collector" update added 3 steps, so the second entry of the role's list reports
        // currentSteps "3".
        assertEquals("3", this.<List<AchievementDetail>>data(4).get(1).personalAchieve.currentSteps);
        Achievement.getGameAchievement(listener());
        assertEquals(1, this.<List<AchievementDetail>>data(5).get(0).rarityStatistics.countCompleted);
    }

    // The list is served from the cache for 30 s, and at once again after a new init or when the window ends.
    @Test
    public void achievementCacheWindow() throws Exception {
        login();
        Achievement.init(KEY);
        Achievement.initRole("role-c", "Hero", listener());
        code(0);
        Achievement.getAchievementList("role-c", "Hero", listener());
        code(1);
        // A baseline rather than an absolute number, because log holds the requests of every
        // earlier test as well.
        int fetched = count("/achievement/list");
        Achievement.getAchievementList("role-c", "Hero", listener());
        // The second list inside the 30 s window is served from the cache, so the request count
        // does not move.
        assertEquals(fetched, count("/achievement/list"));
        Field at = CachedTask.class.getDeclaredField("cachedAt");
        at.setAccessible(true);
        // Moves cachedAt, declared on CachedTask and read from the AchievementManager singleton,
        // 31000 ms into the past, which is 1 s past the 30 s window, so the next list must go back
        // to the server.
        at.set(AchievementManager.getInstance(), System.currentTimeMillis() - 31000);
        Achievement.getAchievementList("role-c", "Hero", listener());
        // Result 0 is the role init; results 1 to 3 are the three list calls.
        assertEquals(0, code(1) + code(2) + code(3));
        // Exactly one more list request: the expired cache led to one fetch.
        assertEquals(fetched + 1, count("/achievement/list"));
    }

    // Only the role (account) that last finished init is served; another gets 3 without a request.
    @Test
    public void achievementsServeOnlyTheInitialisedAccount() {
        login();
        Achievement.init(KEY);
        Achievement.initRole("role-a", "Hero", listener());
        code(0);
        // Counts every request under "/achievement/" so far; role-b's calls must add none.
        int sent = count("/achievement/");
        assertTrue(Achievement.isRoleInit("role-a", "Hero"));
        assertFalse(Achievement.isRoleInit("role-b", "Hero"));
        Achievement.getAchievementList("role-b", "Hero", listener());
        Achievement.updateAchievement("role-b", "Hero", Achievement.UpdateMode.UPDATE_SET, "collector", 5, listener());
        // Both role-b calls are refused with 3, because only role-a finished init.
        assertEquals(3, code(1));
        assertEquals(3, code(2));
        assertEquals(sent, count("/achievement/"));
    }

    // Charts, a score update, the range and the ranks around the role.
    @Test
    public void charts() {
        login();
        GameChart.init(KEY);
        GameChart.getGameChart(listener());
        // The game has two charts.
        assertEquals(2, this.<List<?>>data(0).size());
        // Reports a score of 1500 for role-1 on chart "1"; the answer's data is Boolean.TRUE on
        // success.
        GameChart.updateByRole("1", 1, "role-1", "Hero", "", 1500f, listener());
        assertEquals(Boolean.TRUE, data(1));
        GameChart.getChartByRange("1", 1, 1, 10, listener());
        assertEquals("role-1", this.<List<ChartItem>>data(2).get(0).roleId);
        GameChart.getChartAroundRole("1", 1, "role-1", 2, 1, listener());
        // The first rank around role-1 carries the 1500 just reported; the delta 0 asks for an
        // exact float match.
        assertEquals(1500f, this.<List<ChartItem>>data(3).get(0).score, 0);
    }

    // Follow, the lists, search, unfollow; invite without the game box tells the player to get it.
    @Test
    public void friends() {
        login();
        Friendship.follow("10002", listener());
        assertEquals(0, code(0));
        Friendship.list(Friendship.FOLLOW, 1, listener());
        // Results 0 to 4 follow the calls: follow, list, search, unfollow, list.
        assertEquals("10002", this.<FriendshipModel>data(1).follows.get(0).uid);
        Friendship.search("10002", listener());
        assertEquals("10002", this.<FriendshipModel>data(2).searchList.get(0).uid);
        Friendship.unfollow("10002", listener());
        assertEquals(0, code(3));
        Friendship.list(Friendship.FOLLOW, 1, listener());
        assertTrue(this.<FriendshipModel>data(4).follows.isEmpty());
        // The game box is not installed here, so invite shows the download hint as a toast instead
        // of sending anything.
        Friendship.invite(activity, "10002", listener());
        assertEquals(ResHelper.getString(ResHelper.getStringId("m4399_ope_game_box_down_msg_invite")),
                ShadowToast.getTextOfLatestToast());
        // An absolute count, because the static log spans the whole class: no "friend-invite"
        // request was sent in any test so far.
        assertEquals(0, count("friend-invite"));
    }

    // Save, list, get round trip through the cipher; empty title/data refused; a bad reply signature fails.
    @Test
    public void cloudArchive() {
        login();
        ApiCloudArchive archive = new ApiCloudArchive();
        // Failures are recorded in the same [code, msg, data] form, so code(i) indexes successes
        // and failures alike.
        ApiCloudArchive.OnFailureListener failed = (code, msg) -> results.add(new Object[]{code, msg, null});
        // A successful init records answer 0 with code 0.
        archive.init(KEY, () -> results.add(new Object[]{0, null, null}), failed, null);
        UserInfo user = new UserInfo();
        user.uid = OperateCenter.getInstance().getCurrentAccount().getUid();
        user.state = OperateCenter.getInstance().getCurrentAccount().getState();
        user.level = "1";
        assertEquals(0, code(0));
        // The non-ASCII text checks that the data survives the cipher round trip unchanged.
        archive.saveArchive(user, new Archive(1, "Slot 1", 0, "level=7 金"), () -> results.add(new Object[]{0, null, null}), failed);
        assertEquals(0, code(1));
        // An empty title and empty data are refused with 5 through the failure listener.
        archive.saveArchive(user, new Archive(2, "", 0, ""), () -> results.add(new Object[]{0, null, null}), failed);
        assertEquals(5, code(2));
        archive.listArchives(user, list -> results.add(new Object[]{0, null, list}), failed);
        assertEquals("Slot 1", this.<List<Archive>>data(3).get(0).title);
        archive.getArchive(user, 1, a -> results.add(new Object[]{0, null, a}), failed);
        assertEquals("level=7 金", this.<Archive>data(4).data);
        // Makes the server sign its replies wrongly, so the next get fails with 5; it is set back
        // to "0" afterwards so later calls get valid signatures again.
        server.config.set("archive_bad_sign", "1");
        archive.getArchive(user, 1, a -> results.add(new Object[]{0, null, a}), failed);
        assertEquals(5, code(5));
        server.config.set("archive_bad_sign", "0");
    }

    // The platform user is the logged-in account.
    @Test
    public void ptUser() {
        login();
        // Both APIs return the logged-in account: uid 10001, whose name is "Player One".
        assertEquals("10001", GameChart.getPtUser().uid);
        assertEquals("Player One", Friendship.getPtUser().name);
    }

    /**
     * A listener for any data type that appends [code, msg, data] to results, so every API's
     * answers share one numbered list.
     */
    private <T> OpeDataListener<T> listener() {
        return (code, msg, data) -> results.add(new Object[]{code, msg, data});
    }

    /** The code of the i-th result, waiting for it. */
    private int code(int i) {
        // Blocks until at least i + 1 answers exist, then reads the code of answer i.
        await(() -> results.size() > i);
        return (Integer) results.get(i)[0];
    }

    @SuppressWarnings("unchecked")
    private <T> T data(int i) {
        // Called only for its wait, so data(i) also blocks until answer i exists.
        code(i);
        return (T) results.get(i)[2];
    }

    /** Requests the server took whose path has this part. */
    private static int count(String part) {
        int n = 0;
        for (String line : log.toString().split("\n")) {
            // Takes the third space-separated word of a "[server] " line as the path; for
            // "[server] POST /achievement/list -> ...", that is "/achievement/list", and
            // count("/achievement/") counts it.
            n += line.startsWith("[server] ") && line.split(" ")[2].contains(part) ? 1 : 0;
        }
        return n;
    }

    private static void set(Object target, String field, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // on that exact class and not on a superclass.
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Starts the SDK (agreeing to the protocol a saved login asks for) and logs player1 in unless the start did. */
    private void login() {
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(activity).setGameKey("example-game").build());
        OperateCenter.getInstance().init(activity, listener);
        // Init ends either in a callback (calls gets an entry) or in the agreement dialog a saved
        // login brings up; the wait takes whichever comes first.
        await(() -> !calls.isEmpty() || shown("AgreementDialog"));
        // No callback yet means the dialog was shown: agree to it and wait for init to answer.
        if (calls.isEmpty()) {
            click("Agree");
            await(() -> !calls.isEmpty());
        }
        // If the start restored account 10001, the player is already logged in.
        if (calls.contains("init true 10001")) {
            return;
        }
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, r -> { });
        // The login either asks for agreement first or directly starts the activity that holds the
        // login page.
        await(() -> shown("AgreementDialog") || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        if (shown("AgreementDialog")) {
            click("Agree");
        }
        // The login page is the first WebView found in the started activity's window.
        WebView web = find(started().get().getWindow().getDecorView());
        // Hands the page's WebViewClient the callback URL with player1's credentials, as if the
        // page had redirected there after sign-in.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://m.api.example/openapi/oauth-callback.html?username=player1&password=pass111");
        // Login is complete once the current account's uid is 10001.
        await(() -> "10001".equals(OperateCenter.getInstance().getCurrentAccount().getUid()));
    }

    /**
     * Depth-first search of the view tree for the first WebView; returns null when none is found.
     */
    private static WebView find(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
            WebView w = find(((ViewGroup) v).getChildAt(c));
            if (w != null) {
                return w;
            }
        }
        return null;
    }
}
