package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.support.AlResult;

/**
 * Screen cutout (notch) handling: windows may lay out into the cutout on API 28 and above, when
 * the settings' compatNotch is on or compat is forced.
 */
public class NotchCompat {
    private static boolean forceCompat;
    private static int notchHeight;

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 28;
    }

    public static void setForceCompat(boolean force) {
        forceCompat = force;
    }

    private static boolean isEnabled() {
        return isSupported() && (forceCompat || AppContext.getSettings().compatNotch);
    }

    /** The cutout size last measured by {@link #adjustActivity(Activity)}; 0 without one. */
    public static int getNotchHeight() {
        return notchHeight;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Full screen, laid out into the cutout where enabled. */
    public static void applyToActivity(Activity activity) {
        applyToWindow(activity.getWindow());
    }

    public static void applyToDialog(Dialog dialog) {
        applyToWindow(dialog.getWindow());
    }

    private static void applyToWindow(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams attributes = window.getAttributes();
        adjustLayoutParams(attributes);
        window.setAttributes(attributes);
    }

    public static void adjustLayoutParams(WindowManager.LayoutParams params) {
        if (isEnabled()) {
            new DisplayCutoutHelper2().applyCutoutMode(params);
        }
    }

    /** Lays the activity into the cutout and measures it for {@link #getNotchHeight()}. */
    public static void adjustActivity(Activity activity) {
        if (isEnabled()) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            adjustLayoutParams(attributes);
            window.setAttributes(attributes);
            new DisplayCutoutHelper2().detectCutout(activity, new ResultCallback4<Integer>() {
                @Override
                public void onResult(AlResult<Integer> result) {
                    notchHeight = result.data();
                }
            }, true);
        }
    }
}
