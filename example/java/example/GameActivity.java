// The game's part of the example host: a plain game Activity that starts the SDK and makes its public calls
// from buttons, printing each listener callback it gets.
package example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;

import cn.m4399.operate.ActionRouter;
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
import cn.m4399.operate.account.AccountManager;

public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        button(layout, "Login", () -> AccountManager.login(this, AccountManager.TYPE_LOGIN,
                r -> print("login -> " + r.code() + " " + r.success() + " " + r.message())));
        button(layout, "Switch account", () -> AccountManager.loginAlt(this, AccountManager.TYPE_CHANGE,
                r -> print("switch account -> " + r.code() + " " + r.success() + " " + r.message())));
        button(layout, "Account", () -> print("getCurrentAccount -> " + OperateCenter.getInstance().getCurrentAccount()));
        button(layout, "Server id", () -> {
            AccountManager.setServerId("0");
            AccountManager.setServerId("12");
            print("setServerId(0), setServerId(12) -> getUser " + AccountManager.getUser()
                    + " server sent " + cn.m4399.operate.provider.SdkFacade.getInstance().getUser().server);
        });
        button(layout, "Logout", () -> OperateCenter.getInstance().logout());
        button(layout, "Recharge", () -> OperateCenter.getInstance().recharge(this, new Order(6, "example-mark-" + System.currentTimeMillis()),
                (success, code, msg) -> print("onRechargeFinished success=" + success + " code=" + code + " msg=" + msg)));
        button(layout, "Record", () -> ScreenRecordHelper.startRecord(this));
        button(layout, "RecordState", () -> print("isRecording -> " + ScreenRecordHelper.isRecording()
                + " isPaused -> " + ScreenRecordHelper.isPaused()));
        button(layout, "RecordDrop", () -> ScreenRecordHelper.stopRecordIfRecording());
        // The game's own video (the runner's video: step puts one on the device).
        String video = new File(getExternalFilesDir(null), "op_video/example.mp4").getPath();
        button(layout, "RecordSave", () -> ScreenRecordHelper.saveRecord(video));
        button(layout, "RecordPublish", () -> ScreenRecordHelper.startRecordWithTag(this, video,
                r -> print("startRecordWithTag -> " + r.code() + " " + r.success() + " " + r.message())));
        button(layout, "FaceVerify", () -> OperateFacade2.initAndLogin(this, "example-game",
                OperateCenter.getInstance().getCurrentAccount().getUid(), "example-fv-" + System.currentTimeMillis(),
                (code, msg, data) -> print("onVerifyResult code=" + code + " msg=" + msg + " data=" + data)));
        button(layout, "Game protocol", () -> GameProtocol.show10(this, OperateCenter.getInstance().getConfig(),
                (code, msg) -> print("game protocol -> " + code + " " + msg)));
        button(layout, "Check upgrade", () -> SingleGame.doCheck(this, new UpgradeProgress<UpgradeInfo>() {
            @Override
            public void onFinished(int code, String msg, UpgradeInfo info) {
                print("doCheck -> " + code + " " + msg + " compel=" + (info != null && info.isCompel()));
            }
        }));
        button(layout, "Operation action", () -> ActionRouter.fetchActionInfo("example_action", (code, msg) -> {
            print("fetchActionInfo -> " + code + " " + msg);
            if (code == 0) {
                print("launchByKey -> " + ActionRouter.launchByKey("example_action", null));
            }
        }));
        button(layout, "Game detail", () -> OperateCenter.getInstance().showGameDetail(this));
        button(layout, "Quit game", () -> OperateCenter.getInstance().shouldQuitGame(this,
                shouldQuit -> print("onQuitGame shouldQuit=" + shouldQuit)));
        button(layout, "ExclusiveInit", () -> OperateFacade.getInstance().init(this, OperateCenter.getInstance().getConfig(),
                () -> print("exclusive onInitFinished")));
        button(layout, "CheckPayReady", () -> OperateFacade.getInstance().checkPayReady(this,
                r -> print("checkPayReady -> " + r.code() + " " + r.success() + " " + r.message())));
        button(layout, "ShowToolbar", () -> OperateFacade.getInstance().showToolbar(this, "example-media"));
        button(layout, "ShowPayPanel", () -> OperateFacade.getInstance().showPayPanel(this, "example-media"));
        button(layout, "ShowBindPanel", () -> OperateFacade.getInstance().showBindPanel(this));
        button(layout, "ShowGameDetail2", () -> OperateFacade.getInstance().showGameDetail2(this));
        button(layout, "Delivery listener", () -> SingleGame.setDeliveringGoodsListener(order -> {
            print("onDelivering payId=" + order.payId() + " money=" + order.money() + " mark=" + order.mark());
            return true;
        }));
        setContentView(layout);

        OperateConfig config = new OperateConfig.Builder(this)
                .setGameKey("example-game")
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .setDebugEnabled(true)
                .build();
        OperateCenter.getInstance().setConfig(config);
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

    private void button(LinearLayout layout, String text, Runnable onClick) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(v -> onClick.run());
        layout.addView(b);
    }

    static void print(String s) {
        System.out.println("[game] " + s);
    }
}
