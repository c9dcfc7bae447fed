/*
 * Drives SDK screens in Robolectric: the upgrade dialogs and SingleGame's check, download and
 * patch install, the share sheet opened through the user-centre page's JavaScript bridge, the game
 * protocol and quit dialogs, operation actions, in-page URL routing, the game-detail intent and
 * the coupon page's bridge. Server behaviour is chosen through server.config keys set before a
 * call; most tests set them back in a finally block. The game box app is simulated by installing a
 * PackageInfo and registering activities and intent filters on the shadow package manager.
 * Callbacks record short strings in results, and static helpers find dialogs and views by class
 * name or visible text, click them and idle the main looper.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.m4399.operate.api.CloudGameCouponViewProvider;
import cn.m4399.operate.component.ActionRouter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterJsInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Upgrade (full and patch), share sheet, game protocol, quit dialog, operation actions, URL routing, game box, coupon view, SingleGame. */
public class ServicesUiTest extends SdkTestBase {
    /**
     * The game box package, used both to install it and to name its activities.
     */
    private static final String BOX = "com.m4399.gamecenter";
    /**
     * Callback answers as strings, such as "quit true" or "progress 4", asserted in the order they
     * arrived.
     */
    private final List<String> results = new ArrayList<>();

    // Upgrade at init: dialog, check, download on mobile data after the warning, APK to the installer.
    @Test
    public void newerVersionDownloadsAndHandsTheApkToTheInstaller() {
        // A version code far above the installed one makes the server offer an upgrade; the
        // finally block sets it back.
        server.config.set("upgrade_version_code", "99999");
        try {
            start();
            Dialog upgrade = latest("UpgradeDialog");
            assertTrue(has(upgrade, "Next time"));
            clickIn(upgrade, "Upgrade now");
            await(() -> has(upgrade, "Download"));
            clickIn(upgrade, "Download");
            await(() -> shown("ConfirmDialog"));
            // Clicking Download brings up a confirmation warning about mobile data; "go on" lets
            // the download start.
            clickIn(latest("ConfirmDialog"), ResHelper.getString("m4399_action_goon"));
            // The finished download is handed to the installer as a VIEW intent with the APK MIME
            // type and an .apk URI.
            Intent install = startedIntent();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(install.getData().toString().endsWith(".apk"));
        } finally {
            server.config.set("upgrade_version_code", "0");
        }
    }

    @Test
    public void forcedUpgradeCannotBeDismissed() {
        server.config.set("upgrade_version_code", "99999");
        // compel=1 makes the upgrade forced: no "Next time" button, Back leaves the dialog
        // showing, and a hint toast explains why.
        server.config.set("upgrade_compel", "1");
        try {
            start();
            Dialog upgrade = latest("UpgradeDialog");
            assertFalse(has(upgrade, "Next time"));
            upgrade.onBackPressed();
            assertTrue(upgrade.isShowing());
            assertEquals(ResHelper.getString("m4399_ope_upd_force_hint"), ShadowToast.getTextOfLatestToast());
        } finally {
            server.config.set("upgrade_version_code", "0");
            server.config.set("upgrade_compel", "0");
        }
    }

    // SingleGame.doCheck: the game's own version is up to date, one above it is an upgrade.
    @Test
    public void singleGameCheckComparesTheVersionCode() {
        init("example-game");
        // The game's own version code, as the SDK cached it; both server answers below are built
        // from it.
        long code = AppUtils.getCachedCode();
        try {
            server.config.set("upgrade_version_code", String.valueOf(code));
            // Same code on the server: doCheck answers 10501, with no upgrade.
            assertEquals(10501, check().code);
            server.config.set("upgrade_version_code", String.valueOf(code + 1));
            Checked newer = check();
            // One above: doCheck answers 200, and the info carries code + 1.
            assertEquals(200, newer.code);
            assertEquals(code + 1, newer.info.apkVersionCode());
        } finally {
            server.config.set("upgrade_version_code", "0");
        }
    }

    // A patch upgrade: the installed apk is the one released for this version; the patch is
    // downloaded, merged (code 4), checked against the new apk's md5 and handed to the installer.
    @Test
    public void patchUpgradeMergesWithTheInstalledApk() throws Exception {
        init("example-game");
        long code = AppUtils.getCachedCode();
        File installed = new File(activity.getCacheDir(), "base.apk");
        // Fetches the server's APK for the current version, so the patch is merged onto the exact
        // apk it was built from.
        try (InputStream in = new URL(server.baseUrl() + "/download/" + activity.getPackageName() + "-" + code + ".apk").openStream()) {
            Files.copy(in, installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Points the app's sourceDir at that copy, so the SDK reads it as the installed apk.
        activity.getApplicationInfo().sourceDir = installed.getPath();
        // upgrade_patch=1 makes the server offer a patch (".apk.patch") for code + 1 instead of a
        // full apk.
        server.config.set("upgrade_patch", "1").set("upgrade_version_code", String.valueOf(code + 1));
        try {
            UpgradeInfo info = check().info;
            assertTrue(info.patchUrl().endsWith(".apk.patch"));
            SingleGame.doDownload(info, progress());
            await(() -> results.contains("finished 0"));
            // Cleared so that the install's events are checked on their own.
            results.clear();
            SingleGame.doInstall(info, progress());
            await(() -> results.contains("finished 0"));
            // progress() records only single-value progress calls; during install these are 4
            // (merging) and then 5, before the final success.
            assertEquals(Arrays.asList("progress 4", "progress 5", "finished 0"), results);
            // The merged apk is handed to the installer under the package's own name.
            assertTrue(startedIntent().getData().toString().endsWith(activity.getPackageName() + ".apk"));
        } finally {
            server.config.set("upgrade_patch", "0").set("upgrade_version_code", "0");
            // FileProvider keeps the roots of this test's data dir; the next test has its own.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        }
    }

    // The share sheet a user-centre page opens: channels; WeChat missing gives the page's text; a
    // box channel sends the box's SHARE intent; "make" loads the picture, whose channels then save it.
    @Test
    public void shareSheetSharesThroughTheBoxAndSavesThePicture() throws Exception {
        init("example-game");
        PackageInfo box = new PackageInfo();
        box.packageName = BOX;
        // Installs the box package so the share sheet offers its internal channels.
        shadowOf(activity.getPackageManager()).installPackage(box);
        ComponentName share = new ComponentName(BOX, BOX + ".Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter("com.m4399.gamecenter.action.SHARE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The DEFAULT category is needed for an implicit SHARE intent to resolve to this activity.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(share, filter);
        UserCenterDialog centre = new UserCenterDialog(activity, "https://m.api.example/uc-index.html", "", false, false);
        centre.show();
        ((UserCenterJsInterface) shadowOf(find(centre.getWindow().getDecorView(), WebView.class))
                .getJavascriptInterface("opeNativeApi")).share("{\"title\":\"Share\",\"url\":\"https://m.sdk.example/s/pic.png\","
                + "\"config\":\"game-1\",\"not_wechat\":\"No WeChat\",\"details_internal\":[{\"func\":\"friend\",\"name\":\"Box\"}],"
                + "\"details_external\":[{\"func\":\"wxhy\",\"name\":\"WeChat\"},{\"func\":\"make\",\"name\":\"Picture\"}],"
                + "\"pics_external\":[{\"func\":\"save\",\"name\":\"Save\"}]}");
        // The share call started an activity; building OperateActivity from that intent brings up
        // the sheet.
        Activity sheet = Robolectric.buildActivity(OperateActivity.class, startedIntent()).setup().get();
        GridView internal = sheet.findViewById(ResHelper.getViewId("m4399_ope_id_gv_share_internal"));
        GridView external = sheet.findViewById(ResHelper.getViewId("m4399_ope_id_gv_share_external"));
        assertEquals(2, external.getAdapter().getCount());
        // The "wxhy" channel's app is not installed, so the sheet shows the page's not_wechat
        // text.
        external.performItemClick(null, 0, 0);
        assertEquals("No WeChat", ShadowToast.getTextOfLatestToast());
        // The box channel sends the SHARE intent with to_channel set to the func and shareData set
        // to the JSON's config.
        internal.performItemClick(null, 0, 0);
        Intent intent = shadowOf(sheet).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.SHARE", intent.getAction());
        assertEquals("friend", intent.getStringExtra("to_channel"));
        assertEquals("game-1", intent.getStringExtra("shareData"));
        external.performItemClick(null, 1, 0);
        // "make" loads the picture; the external grid then switches to pics_external, which has
        // one item.
        await(() -> external.getAdapter().getCount() == 1);
        external.performItemClick(null, 0, 0);
        assertEquals(ResHelper.getString("m4399_ope_share_pic_saved"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void singleGameInitsTellsItsVersionAndPays() {
        SingleGame.init(activity, new OperateConfig.Builder(activity).setGameKey("example-game").build(),
                () -> results.add("inited"));
        await(() -> !results.isEmpty());
        assertEquals(OperateCenter.getVersion(), SingleGame.getVersion());
        assertFalse(SingleGame.getVersion().isEmpty());
        // Not logged in: the server refuses the order and the game hears it.
        SingleGame.recharge(activity, new Order(6, "mark-1"), (ok, code, msg) -> results.add(ok + " " + code));
        await(() -> results.size() == 2);
        assertEquals("false 401", results.get(1));
    }

    // Game protocol before init: disagree asks again, agree answers 0, then the server answers 160001.
    @Test
    public void gameProtocolDisagreeAgreeThenAgreed() {
        OperateConfig config = new OperateConfig.Builder(activity).setGameKey("example-game").build();
        GameProtocol.show10(activity, config, (code, msg) -> results.add(code + ""));
        await(() -> shown("ProtocolDialog"));
        // Disagreeing brings up a confirmation offering "Quit game"; "Read again" goes back to the
        // protocol.
        click("Disagree");
        assertTrue(has(latest("ConfirmDialog"), "Quit game"));
        click("Read again");
        click("Agree");
        // Only the final Agree answers, with 0; the disagree round adds nothing to results.
        assertEquals(Arrays.asList("0"), results);
        GameProtocol.show10(activity, config, (code, msg) -> results.add(code + ""));
        await(() -> results.size() == 2);
        // The second show answers 160001 without a dialog.
        assertEquals("160001", results.get(1));
    }

    @Test
    public void quitDialogShowsItsItemsAndBothButtonsAnswer() {
        init("example-game");
        OperateCenter.getInstance().shouldQuitGame(activity, q -> results.add("quit " + q));
        Dialog quit = latest("QuitDialog");
        // The quit dialog's item container holds 5 children.
        assertEquals(5, ((LinearLayout) quit.findViewById(ResHelper.getViewId("m4399_ope_id_ll_quit"))).getChildCount());
        clickIn(quit, "Keep playing");
        OperateCenter.getInstance().shouldQuitGame(activity, q -> results.add("quit " + q));
        clickIn(latest("QuitDialog"), "Quit");
        // Advances the main looper's clock 700 ms, so work posted with a delay of up to that runs
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(Arrays.asList("quit false", "quit true"), results);
    }

    // An operation action the server gives for a key, launched as the game does.
    @Test
    public void operationActionOpensItsPage() {
        init("example-game");
        // The fully qualified name is needed because the imported ActionRouter is the one in the
        // component package.
        cn.m4399.operate.ActionRouter.fetchActionInfo("example_action", (code, msg) -> results.add(code + ""));
        await(() -> !results.isEmpty());
        assertEquals("0", results.get(0));
        // launchByKey returns the code of the action type; this key's action gives 32 and opens a
        // page, as a dialog or as an activity.
        assertEquals(32, cn.m4399.operate.ActionRouter.launchByKey("example_action", null));
        assertTrue(shown("HtmlFullScreenDialog") || shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
    }

    // Each action type gets its code and its effect; app and box fall back to the page when not installed.
    @Test
    public void eachActionTypeIsDispatched() {
        init("example-game");
        // Key and expected code; "box" and "app" are not installed here, so both give 32, the same
        // as opening a page.
        Object[][] cases = {{"outer_link", 33}, {"toast", 36}, {"popup", 35}, {"download", 34}, {"box", 32}, {"app", 32}};
        for (Object[] c : cases) {
            // Cleared for each case, so the await below waits for this key's own answer.
            results.clear();
            cn.m4399.operate.ActionRouter.fetchActionInfo((String) c[0], (code, msg) -> results.add(code + ""));
            await(() -> !results.isEmpty());
            // The key is the assertion message, so a failure names the case.
            assertEquals(c[0].toString(), c[1], cn.m4399.operate.ActionRouter.launchByKey((String) c[0], null));
            if ("toast".equals(c[0])) {
                assertEquals("toast: go on?", ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void versionsCompareByNumberPerPart() {
        // Parts compare as numbers: 10 > 9, although "10" < "9" as strings.
        assertEquals(1, cn.m4399.operate.ActionRouter.compareVersion("6.10.0", "6.9.0"));
        assertEquals(0, cn.m4399.operate.ActionRouter.compareVersion("7.0", "7.0.0.0"));
        assertEquals(-1, cn.m4399.operate.ActionRouter.compareVersion("7.0", "7.0.0.1"));
        assertEquals(1, cn.m4399.operate.ActionRouter.compareVersion("7.0", ""));
    }

    // In-page links: copy, a game-box label (box missing: its download), any other URL as a full page.
    @Test
    public void pageUrlsAreRoutedByScheme() {
        init("example-game");
        // "copy:" puts the rest of the URL on the clipboard and shows the copy-success toast.
        ActionRouter.routeUrl(activity, this, "copy:GIFT-123");
        assertEquals("GIFT-123", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(ResHelper.getString("m4399_ope_auth_copy_success"), ShadowToast.getTextOfLatestToast());
        // The game-box label with the box missing offers its download.
        ActionRouter.routeUrl(activity, this, "jump-to-circle");
        await(() -> shown("DownloadDialog"));
        // Any other URL opens as a full page in OperateActivity.
        ActionRouter.routeUrl(activity, this, "https://m.sdk.example/page.html?a=1&android-custom-title=Help");
        assertTrue(startedIntent().getComponent().getClassName().endsWith("OperateActivity"));
    }

    @Test
    public void gameDetailOpensTheBoxOrOffersItsDownload() {
        init("example-game");
        OperateCenter.getInstance().showGameDetail(activity);
        // With no GAME_DETAILS activity registered, the SDK offers the box download instead.
        await(() -> shown("DownloadDialog"));
        ComponentName detail = new ComponentName(BOX, BOX + ".Router");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(detail);
        IntentFilter filter = new IntentFilter("com.m4399.gamecenter.action.GAME_DETAILS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(detail, filter);
        OperateCenter.getInstance().showGameDetail(activity);
        // Once a GAME_DETAILS activity resolves, the same call starts it directly.
        Intent box = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.GAME_DETAILS", box.getAction());
    }

    // The cloud game's coupon page and its bridge: the player, a kick-out, an action.
    @Test
    public void couponViewLoadsItsPageAndAnswersTheBridge() throws Exception {
        init("example-game");
        // The first callback hears kick-outs and the second verifications; each records its answer
        // in results.
        View view = new CloudGameCouponViewProvider().getView(activity, "box-token",
                (code, msg) -> results.add("kick " + code + " " + msg), (code, msg) -> results.add("verify " + code));
        WebView web = find(view, WebView.class);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/couponPage.html"));
        // The bridge is called by reflection, so its class is not needed here.
        Object bridge = shadowOf(web).getJavascriptInterface("opeNativeApi");
        assertEquals("box-token", new JSONObject((String) call(bridge, "user")).getString("gameBoxToken"));
        // kickOut passes the page's code and toast text to the kick callback.
        call(bridge, "kickOut", "{\"code\":7,\"toast\":\"Logged in elsewhere\"}");
        assertEquals(Arrays.asList("kick 7 Logged in elsewhere"), results);
        // The popup action must show a new dialog, so the count before it is kept.
        int before = ShadowDialog.getShownDialogs().size();
        call(bridge, "performAction", "{\"key\":\"c\",\"action_type\":\"popup\",\"action_args\":{\"title\":\"Coupons\",\"prompt\":\"Use?\",\"intent_external_trace\":\"sdk-coupon\"}}");
        await(() -> ShadowDialog.getShownDialogs().size() > before);
    }

    /** Starts the SDK without waiting: the upgrade dialog holds the init back. */
    private void start() {
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(activity).setGameKey("example-game").build());
        OperateCenter.getInstance().init(activity, listener);
    }

    /**
     * Takes the first public method with that name; overloads are not told apart, and the
     * arguments must fit its parameters.
     */
    private static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new AssertionError("no " + name);
    }

    /**
     * Written by the doCheck callback and read by check() after its wait.
     */
    private static class Checked {
        int code;
        UpgradeInfo info;
    }

    private Checked check() {
        Checked c = new Checked();
        // -2 marks "no answer yet"; await ends when the callback writes any other code.
        c.code = -2;
        SingleGame.doCheck(activity, new UpgradeProgress<UpgradeInfo>() {
            @Override
            public void onFinished(int code, String msg, UpgradeInfo info) {
                c.info = info;
                c.code = code;
            }
        });
        await(() -> c.code != -2);
        return c;
    }

    /**
     * Multi-value progress calls are ignored, so only stage numbers such as 4 and 5 reach results.
     */
    private UpgradeProgress<Void> progress() {
        return new UpgradeProgress<Void>() {
            @Override
            public void onProgress(long... values) {
                if (values.length == 1) {
                    results.add("progress " + values[0]);
                }
            }

            @Override
            public void onFinished(int code, String msg, Void data) {
                results.add("finished " + code);
            }
        };
    }

    /** The latest shown dialog of this class, waited for. */
    static Dialog latest(String simpleName) {
        await(() -> shown(simpleName));
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks back from the newest shown dialog and has no lower bound; the await above must
        // have found a dialog with this name.
        for (int i = dialogs.size() - 1; ; i--) {
            if (dialogs.get(i).getClass().getSimpleName().equals(simpleName)) {
                return dialogs.get(i);
            }
        }
    }

    static boolean has(Dialog d, String text) {
        // True when a visible TextView in the dialog shows exactly this text.
        return text(d.getWindow().getDecorView(), text) != null;
    }

    /**
     * Fails the test if the text is missing, clicks it, then idles the main looper so the work the
     * click posts runs before the next step.
     */
    static void clickIn(Dialog d, String text) {
        View v = text(d.getWindow().getDecorView(), text);
        assertTrue("no " + text, v != null);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Breadth-first search using the list as a queue; returns the first shown TextView whose text
     * equals the given string exactly, or null.
     */
    private static View text(View root, String text) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
                return v;
            }
            for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
                views.add(((ViewGroup) v).getChildAt(c));
            }
        }
        return null;
    }

    /**
     * Breadth-first; unlike ServicesTest.find, which returns null, this throws an AssertionError
     * when no view of the class exists.
     */
    static <T extends View> T find(View root, Class<T> c) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (c.isInstance(views.get(i))) {
                return c.cast(views.get(i));
            }
            for (int k = 0; views.get(i) instanceof ViewGroup && k < ((ViewGroup) views.get(i)).getChildCount(); k++) {
                views.add(((ViewGroup) views.get(i)).getChildAt(k));
            }
        }
        throw new AssertionError("no " + c);
    }
}
