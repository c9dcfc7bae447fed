/*
 * Static entry points for a game. Init, recharge and the delivery listener go to OperateCenter and
 * AppContext2, while upgrade check, download and install forward to UpgradeManager.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.main.upgrade.UpgradeManager;

public class SingleGame {
    public static void init(final Activity activity, final OperateConfig config,
                            final OpeInitedListener observer) {
        // The config is stored before init is called.
        OperateCenter.getInstance().setConfig(config);

        OperateCenter.getInstance().init(activity, new OnInitFinishedCallback() {
            @Override
            public void onInitFinished(boolean success, User user) {
                // The success flag and user are ignored, so the observer is told about every
                // finished init, failed ones included.
                observer.onInitFinished();
            }
        });
    }

    public static String getVersion() {
        return OperateCenter.getVersion();
    }

    public static void setDeliveringGoodsListener(@NonNull OnDeliveringGoodsListener listener) {
        AppContext2.getInstance().setDeliveringGoodsListener(listener);
    }

    public static void recharge(final Activity activity, Order order, OperateCenter.OnRechargeFinishedListener listener) {
        OperateCenter.getInstance().recharge(activity, order, listener);
    }

    /**
     * 检查更新。
     */
    public static void doCheck(Activity activity, final UpgradeProgress<UpgradeInfo> callback) {
        UpgradeManager.check(activity, callback);
    }


    /**
     * 下载 upgrade.。
     *
     * @param info 进行的更新的 info。
     */
    public static void doDownload(UpgradeInfo info, final UpgradeProgress<Void> callback) {
        UpgradeManager.download(info, callback);
    }

    public static void doInstall(UpgradeInfo info, UpgradeProgress<Void> callback) {
        UpgradeManager.install(info, callback);
    }

    /**
     * Called with the finished order; its boolean result goes back to whatever code invokes the
     * listener.
     */
    public static interface OnDeliveringGoodsListener {
        boolean onDelivering(OrderFinished order);
    }
}
