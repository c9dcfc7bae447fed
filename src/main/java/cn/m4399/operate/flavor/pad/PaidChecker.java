/*
 * Holds the static game package and completion callback shared by the pad check classes, and
 * builds the intents that reach the game box app. launch either reports success at once or stores
 * the callback and opens CheckFragment; VerifyDoneRunnable later calls that stored callback.
 * saveGamePackage must run first, since isEnabled is false while gamePackage is null.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * Checks through the game-box that the game has been paid on a pad.
 */
public class PaidChecker {
    /**
     * Values of the "result" extra returned by the box's check activity, read in
     * CheckFragment.onActivityResult.
     */
    static final int RESULT_LOGIN_REQUIRED = 1;
    static final int RESULT_PURCHASE_REQUIRED = 2;
    static final int RESULT_PAID = 3;
    static final int RESULT_UPGRADE = 4;
    /**
     * Also serves as a step state and as CheckFragment's no-result marker.
     */
    static final int STATE_DISABLED = -1;
    static final int REQUEST_CODE_CHECK_PAID = 2;
    static final String MIN_BOX_VERSION = "3.8.1";
    static final String MIN_ORIENTATION_VERSION = "6.3.0.37";

    static String gamePackage;
    static ResultCallback4<Void> callback;

    public static void saveGamePackage(Activity activity) {
        // Uses the saved preference, defaulting to the activity's own package name.
        gamePackage = Prefs.getString("game_package_name_key", activity.getPackageName());
    }

    public static boolean isEnabled() {
        return (gamePackage != null
                && SdkFacade.getInstance().getCachedData().settings.enabled);
    }

    /**
     * Launches the checker window when the check is enabled, otherwise reports success at once.
     *
     * @param activity The activity that used to start the checker activity.
     * @param callback Callback for the paid check.
     */
    public static void launch(Activity activity, ResultCallback4<Void> callback) {
        if (!isEnabled()) {
            callback.onResult(AlResult.OK);
            return;
        }

        PaidChecker.callback = callback;
        AbsActivity.builder(activity, OperateActivity.class)
                .fragment(CheckFragment.class)
                .start();
    }

    static void startPaidCheck(final Fragment fragment) {
        Intent intent = new Intent();
        intent.setAction("com.m4399.gamecenter.action.CHECK_GAME_PAID");
        intent.putExtra("game_package", gamePackage);
        // Orientation 0 is sent only for landscape games with a box whose version name sorts at or
        // above MIN_ORIENTATION_VERSION.
        if (!OperateCenter.getInstance().getConfig().isPortrait()
                && AppUtils.fetchGameCenterVersionName().compareTo(MIN_ORIENTATION_VERSION) >= 0) {
            intent.putExtra("orientation", 0);
        }
        // The answer comes back to the fragment's onActivityResult under REQUEST_CODE_CHECK_PAID.
        fragment.startActivityForResult(intent, REQUEST_CODE_CHECK_PAID);
    }

    static void openLogin(Context context) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("intent.from", "pay_sdk");
        intent.putExtra("routerUrl", "login");
        context.startActivity(intent);
    }

    static void openGameDetail(final Context context) {
        Intent intent = new Intent();
        // Opens the box's game detail page through a deep link that carries the game package.
        intent.setData(Uri.parse("m4399://gameDetail?package=" + gamePackage));
        context.startActivity(intent);
    }
}
