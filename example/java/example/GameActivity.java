// The game's part of the example host: a plain game Activity that starts the SDK and makes its public calls
// from buttons, printing each listener callback it gets.
package example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Collections;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.AppContext2;
import cn.m4399.operate.Archive;
import cn.m4399.operate.GameProtocol;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateFacade;
import cn.m4399.operate.OperateFacade2;
import cn.m4399.operate.Order;
import cn.m4399.operate.ScreenRecordHelper;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.User;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.api.Achievement;
import cn.m4399.operate.api.CloudGameCouponViewProvider;
import cn.m4399.operate.api.Friendship;
import cn.m4399.operate.api.GameChart;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.extension.ics.ComplaintHelper;
import cn.m4399.operate.service.archive.ApiCloudArchive;

/**
 * Both fields below are created once per activity. Every archive button goes through the same
 * cloudArchive, so the callbacks given by "Archive init" and the later save, list and get calls
 * act on one object.
 */
public class GameActivity extends Activity {

    /** The public key of the test key pair; stubs/server ServicesEndpoints holds its private key. */
    static final String SERVICES_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNUDLjxXLBykd4g2rrZhvVSuqY4NFytGeOgsgN0zqsoopOQIwmKynYJ+QQGVaaOnplKZ60ZJhoEe7+HQI7AKsJwdWGdRUt6X5Ke9Xqp5o+PGVlBAVOp+0NLKpWfawY7fDuHUkb2Jl0+nq4lF1FfhbEgAdYNRFRBa0n3HSWE44uSwIDAQAB";
    /** A second account the stand-in server knows. */
    static final String FRIEND_UID = "10002";
    private final ApiCloudArchive cloudArchive = new ApiCloudArchive();
    /**
     * "Coupon view" adds the view this provider returns to the window, and "Coupon refresh" calls
     * the same provider, so refresh is meant to follow a shown view.
     */
    private final CloudGameCouponViewProvider couponView = new CloudGameCouponViewProvider();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The button column is built first and the SDK is configured and started last. Lambdas
        // that read getConfig() run at click time, so they see the config set at the end of this
        // method.
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Each result is printed as code, success flag and message, in that order.
        button(layout, "Login", () -> AccountManager.login(this, AccountManager.TYPE_LOGIN,
                r -> print("login -> " + r.code() + " " + r.success() + " " + r.message())));
        button(layout, "Switch account", () -> AccountManager.loginAlt(this, AccountManager.TYPE_CHANGE,
                r -> print("switch account -> " + r.code() + " " + r.success() + " " + r.message())));
        // String concatenation prints a null account as "null" rather than throwing.
        button(layout, "Account", () -> print("getCurrentAccount -> " + OperateCenter.getInstance().getCurrentAccount()));
        // The id is set twice before printing, so the output shows what remains after successive
        // calls: both the user from AccountManager and the server field the facade's user holds.
        button(layout, "Server id", () -> {
            AccountManager.setServerId("0");
            AccountManager.setServerId("12");
            print("setServerId(0), setServerId(12) -> getUser " + AccountManager.getUser()
                    + " server sent " + cn.m4399.operate.provider.SdkFacade.getInstance().getUser().server);
        });
        button(layout, "Logout", () -> OperateCenter.getInstance().logout());
        // The mark carries the current time, so each click sends a distinct order mark with the
        // same amount of 6.
        button(layout, "Recharge", () -> OperateCenter.getInstance().recharge(this, new Order(6, "example-mark-" + System.currentTimeMillis()),
                (success, code, msg) -> print("onRechargeFinished success=" + success + " code=" + code + " msg=" + msg)));
        // The cloud-game host's recharge: the order, the player and the device as it passes them on (CloudPayHandler reads these).
        button(layout, "Cloud recharge", () -> {
            // A login must come first: the account's state and uid are read directly into the map.
            User user = OperateCenter.getInstance().getCurrentAccount();
            Map<String, String> p = new HashMap<>();
            p.put("money", "6");
            p.put("mark", "example-cloud-" + System.currentTimeMillis());
            p.put("commodity", "60 gold");
            p.put("support_excess", "false");
            // Passthrough and device are JSON text inside plain string values, so the quotes are
            // escaped.
            p.put("passthrough", "{\"role\":\"role-1\"}");
            p.put("state", user.getState());
            p.put("uid", user.getUid());
            p.put("server_id", "12");
            p.put("device", "{\"DEVICE_MODEL\":\"" + android.os.Build.MODEL + "\"}");
            AppContext2.getInstance().rechargeByCloud(this, p,
                    (success, code, msg) -> print("cloud onRechargeFinished success=" + success + " code=" + code + " msg=" + msg));
        });
        // The three buttons after this one query, drop or save the recording that this starts.
        button(layout, "Record", () -> ScreenRecordHelper.startRecord(this));
        button(layout, "RecordState", () -> print("isRecording -> " + ScreenRecordHelper.isRecording()
                + " isPaused -> " + ScreenRecordHelper.isPaused()));
        button(layout, "RecordDrop", () -> ScreenRecordHelper.stopRecordIfRecording());
        // The game's own video (the runner's video: step puts one on the device).
        String video = new File(getExternalFilesDir(null), "op_video/example.mp4").getPath();
        button(layout, "RecordSave", () -> ScreenRecordHelper.saveRecord(video));
        // Publishes the newest video in the SDK's folder: a recording, or the runner's video: file.
        button(layout, "RecordPublish", () -> ScreenRecordHelper.startRecordWithTag(this, newest(new File(video).getParentFile()),
                r -> print("startRecordWithTag -> " + r.code() + " " + r.success() + " " + r.message())));
        // The uid is read at click time, and the id gets the current time so each verification
        // request differs.
        button(layout, "FaceVerify", () -> OperateFacade2.initAndLogin(this, "example-game",
                OperateCenter.getInstance().getCurrentAccount().getUid(), "example-fv-" + System.currentTimeMillis(),
                (code, msg, data) -> print("onVerifyResult code=" + code + " msg=" + msg + " data=" + data)));
        button(layout, "Game protocol", () -> GameProtocol.show10(this, OperateCenter.getInstance().getConfig(),
                (code, msg) -> print("game protocol -> " + code + " " + msg)));
        button(layout, "Check upgrade", () -> SingleGame.doCheck(this, new UpgradeProgress<UpgradeInfo>() {
            @Override
            public void onFinished(int code, String msg, UpgradeInfo info) {
                // With no info, compel prints false instead of dereferencing null.
                print("doCheck -> " + code + " " + msg + " compel=" + (info != null && info.isCompel()));
            }
        }));
        button(layout, "Operation action", () -> ActionRouter.fetchActionInfo("example_action", (code, msg) -> {
            print("fetchActionInfo -> " + code + " " + msg);
            // launchByKey runs only after a fetch for the same key returned code 0.
            if (code == 0) {
                print("launchByKey -> " + ActionRouter.launchByKey("example_action", null));
            }
        }));
        button(layout, "Game detail", () -> OperateCenter.getInstance().showGameDetail(this));
        button(layout, "Quit game", () -> OperateCenter.getInstance().shouldQuitGame(this,
                shouldQuit -> print("onQuitGame shouldQuit=" + shouldQuit)));
        button(layout, "ExclusiveInit", () -> OperateFacade.getInstance().init(this, OperateCenter.getInstance().getConfig(),
                () -> print("exclusive onInitFinished")));
        button(layout, "SingleGame init", () -> SingleGame.init(this, OperateCenter.getInstance().getConfig(),
                () -> print("SingleGame onInitFinished")));
        button(layout, "CheckPayReady", () -> OperateFacade.getInstance().checkPayReady(this,
                r -> print("checkPayReady -> " + r.code() + " " + r.success() + " " + r.message())));
        button(layout, "ShowToolbar", () -> OperateFacade.getInstance().showToolbar(this, "example-media"));
        button(layout, "ShowPayPanel", () -> OperateFacade.getInstance().showPayPanel(this, "example-media"));
        button(layout, "ShowBindPanel", () -> OperateFacade.getInstance().showBindPanel(this));
        button(layout, "ShowGameDetail2", () -> OperateFacade.getInstance().showGameDetail2(this));
        // The listener prints every delivered order and returns true for all of them.
        button(layout, "Delivery listener", () -> SingleGame.setDeliveringGoodsListener(order -> {
            print("onDelivering payId=" + order.payId() + " money=" + order.money() + " mark=" + order.mark());
            return true;
        }));
        button(layout, "Achievement init", () -> {
            // The key is set first, then the role is registered, in that order within one click.
            Achievement.init(SERVICES_KEY);
            Achievement.initRole("role-1", "Hero", listener("initRole"));
        });
        button(layout, "Achievement list", () -> Achievement.getAchievementList("role-1", "Hero", listener("getAchievementList")));
        // Three update modes on the same role: add 3 and set 5 on "collector", max 1 on
        // "first_win".
        button(layout, "Achievement add", () -> Achievement.updateAchievement("role-1", "Hero", Achievement.UpdateMode.UPDATE_ADD, "collector", 3, listener("add")));
        button(layout, "Achievement set", () -> Achievement.updateAchievement("role-1", "Hero", Achievement.UpdateMode.UPDATE_SET, "collector", 5, listener("set")));
        button(layout, "Achievement max", () -> Achievement.updateAchievement("role-1", "Hero", Achievement.UpdateMode.UPDATE_MAX, "first_win", 1, listener("max")));
        button(layout, "Game achievements", () -> Achievement.getGameAchievement(listener("getGameAchievement")));
        button(layout, "Charts", () -> {
            // As with achievements, the key is set before the first chart request.
            GameChart.init(SERVICES_KEY);
            GameChart.getGameChart(listener("getGameChart"));
        });
        // Reports a score of 1500 for role-1 on chart "1". The range call asks for entries 1 to 10
        // of the same chart.
        button(layout, "Chart update", () -> GameChart.updateByRole("1", 1, "role-1", "Hero", "", 1500f, listener("updateByRole")));
        button(layout, "Chart range", () -> GameChart.getChartByRange("1", 1, 1, 10, listener("getChartByRange")));
        button(layout, "Chart around", () -> GameChart.getChartAroundRole("1", 1, "role-1", 2, 1, listener("getChartAroundRole")));
        button(layout, "PtUser", () -> print("getPtUser -> " + dump(GameChart.getPtUser())));
        button(layout, "Follow", () -> Friendship.follow(FRIEND_UID, listener("follow")));
        button(layout, "Unfollow", () -> Friendship.unfollow(FRIEND_UID, listener("unfollow")));
        // The four list buttons differ only in the relation type and all ask for page 1.
        button(layout, "Following", () -> Friendship.list(Friendship.FOLLOW, 1, listener("list FOLLOW")));
        button(layout, "Followers", () -> Friendship.list(Friendship.FOLLOWER, 1, listener("list FOLLOWER")));
        button(layout, "Mutual", () -> Friendship.list(Friendship.MUTUAL, 1, listener("list MUTUAL")));
        button(layout, "Blacklist", () -> Friendship.list(Friendship.BLACK, 1, listener("list BLACK")));
        button(layout, "Search", () -> Friendship.search(FRIEND_UID, listener("search")));
        button(layout, "Invite", () -> Friendship.invite(this, FRIEND_UID, listener("invite")));
        // One failure listener serves all four archive calls, printing the code and message it
        // gets.
        ApiCloudArchive.OnFailureListener failed = (code, msg) -> print("archive failed " + code + " " + msg);
        // Init takes three callbacks: success, failure and a change of user.
        button(layout, "Archive init", () -> cloudArchive.init(SERVICES_KEY, () -> print("archive init ok"), failed,
                () -> print("archive user changed")));
        // Both save buttons write slot 1, the second with an empty title and content, so a list or
        // get after it shows which one was stored last.
        button(layout, "Archive save", () -> cloudArchive.saveArchive(player(), new Archive(1, "Slot 1", 0, "level=7"),
                () -> print("saveArchive ok"), failed));
        button(layout, "Archive save empty", () -> cloudArchive.saveArchive(player(), new Archive(1, "", 0, ""),
                () -> print("saveArchive ok"), failed));
        button(layout, "Archive list", () -> cloudArchive.listArchives(player(), list -> print("listArchives -> " + dump(list)), failed));
        button(layout, "Archive get", () -> cloudArchive.getArchive(player(), 1, a -> print("getArchive -> " + dump(a)), failed));
        // The cloud game's coupon view, shown in the game's own window.
        button(layout, "Coupon view", () -> addContentView(couponView.getView(this, "example-box-token",
                (code, msg) -> print("coupon view kickOut -> " + code + " " + msg),
                (code, msg) -> print("coupon view verify -> " + code + " " + msg)), new ViewGroup.LayoutParams(-1, -1)));
        button(layout, "Coupon refresh", () -> couponView.refreshCouponView());
        // The report dialog gets an immutable one-entry map naming the friend account.
        button(layout, "Report", () -> ComplaintHelper.showReportDialog(this, Collections.singletonMap("reported_uid", FRIEND_UID)));
        button(layout, "Comment", () -> cn.m4399.operate.provider.SdkFacade.getInstance().commentHolder.show(this));
        // Shown only after every button has been added, so the column appears complete.
        setContentView(layout);

        // Portrait, debug on, and the game key that FaceVerify also passes.
        OperateConfig config = new OperateConfig.Builder(this)
                .setGameKey("example-game")
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .setDebugEnabled(true)
                .build();
        // The config is stored before init, and the buttons read it back later through
        // getConfig().
        OperateCenter.getInstance().setConfig(config);
        // Each of the three global callbacks only prints what it receives.
        OperateCenter.getInstance().init(this, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean isLogin, User userInfo) {
                print("onInitFinished isLogin=" + isLogin + " user=" + userInfo);
            }

            @Override
            public void onUserAccountLogout(boolean fromUserCenter) {
                print("onUserAccountLogout fromUserCenter=" + fromUserCenter);
            }

            @Override
            public void onSwitchUserAccountFinished(boolean fromUserCenter, User userInfo) {
                print("onSwitchUserAccountFinished fromUserCenter=" + fromUserCenter + " user=" + userInfo);
            }
        });
    }

    /**
     * Buttons are appended in call order, which is their order on screen from top to bottom. The
     * click wraps the Runnable, so it runs on the main thread.
     */
    private void button(LinearLayout layout, String text, Runnable onClick) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(v -> onClick.run());
        layout.addView(b);
    }

    /**
     * Builds a typed listener per call site. The label names the call, and the data goes through
     * dump, so result objects print as their public fields.
     */
    private <T> OpeDataListener<T> listener(String call) {
        return (code, msg, data) -> print(call + " -> " + code + " " + msg + " " + dump(data));
    }

    private static String newest(File dir) {
        // The baseline is example.mp4 in the folder. A missing file reports lastModified 0, so any
        // existing .mp4 in the folder beats it.
        File last = new File(dir, "example.mp4");
        File[] files = dir.listFiles();
        // listFiles gives null when the folder is missing or unreadable. The loop then runs zero
        // times and the baseline path is returned.
        for (File f : files == null ? new File[0] : files) {
            // Only .mp4 names strictly newer than the current best replace it. With equal times
            // the earlier one found is kept.
            last = f.getName().endsWith(".mp4") && f.lastModified() > last.lastModified() ? f : last;
        }
        return last.getPath();
    }

    private static UserInfo player() {
        // A new UserInfo is built from the current account on each call, so after a switch of
        // account the next archive call uses the new uid and state. The level is always "1".
        UserInfo info = new UserInfo();
        info.uid = OperateCenter.getInstance().getCurrentAccount().getUid();
        info.state = OperateCenter.getInstance().getCurrentAccount().getState();
        info.level = "1";
        return info;
    }

    /** Public fields of a result, lists element by element. */
    private static String dump(Object o) {
        // Each element is dumped and followed by a space. For example, a list of 1 and 2 gives "[1
        // 2 ]", and an empty list gives "[]".
        if (o instanceof java.util.List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object e : (java.util.List<?>) o) {
                sb.append(dump(e)).append(' ');
            }
            return sb.append(']').toString();
        }
        // Null and simple values print as String.valueOf gives them, so null becomes "null".
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean) {
            return String.valueOf(o);
        }
        // Any other object prints as its simple class name and its public fields, inherited ones
        // included, as name=value. Only list-valued fields are expanded; other values use their
        // own toString.
        StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
        for (java.lang.reflect.Field f : o.getClass().getFields()) {
            try {
                // Static fields are skipped so constants don't crowd the output. A field that
                // can't be read is left out silently.
                if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    Object v = f.get(o);
                    sb.append(f.getName()).append('=').append(v instanceof java.util.List ? dump(v) : v).append(' ');
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return sb.append('}').toString();
    }

    static void print(String s) {
        // Each line goes to standard output with a "[game]" prefix, so the game's lines can be
        // told apart from other output.
        System.out.println("[game] " + s);
    }
}
