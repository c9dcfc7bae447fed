/*
 * Finds out whether a navigation bar is present and how tall it is, using several device-dependent
 * signals. It combines the hide-navigation UI flag, the platform navigationBarBackground view,
 * notch height, brand-specific system settings, and a comparison of real and app display sizes.
 * The results are cached in static fields, so all callers share one state. getNavBarHeight and
 * updateNavBarState cast their argument to Activity, so they need an activity context.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.provider.SdkFacade;

public class NavigationBarUtils {
    /**
     * Set by each updateNavBarState call to whether a nonzero bar height was measured.
     */
    public static boolean navBarVisible;
    /**
     * True once the hide-navigation flag has been seen. The flag is rechecked only while this is
     * false, so once true it stays true.
     */
    private static boolean uiFlagChecked;

    public static void updateNavBarState(Activity activity) {
        if (!uiFlagChecked) {
            // Combines the decor view flags with the window attribute flags, so the bit counts if
            // either source sets it.
            int navUiFlag = activity.getWindow().getDecorView().getSystemUiVisibility()      |
                    activity.getWindow().getAttributes().systemUiVisibility;
            uiFlagChecked = (navUiFlag & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
        }
        navBarVisible = measureNavBarHeight(activity) > 0;
    }

    public static int getNavBarHeight(boolean force, Context context) {
        // force skips the window-size test, but the system setting can still report 0.
        if (!force && !hasNavBarByWindowSize(context)) {
            return 0;
        }

        if (isNavBarHidden(context)) {
            return 0;
        }

        return measureNavBarHeight((Activity) context);
    }

    public static boolean isNavBarShown() {
        // Initialize the flag from the current activity if not done yet.
        if (!uiFlagChecked) {
            updateNavBarState(SdkFacade.getInstance().getActivity());
        }
        return uiFlagChecked;
    }

    private static int measureNavBarHeight(Activity activity) {
        if (hasNavBar(activity)) {
            final int resourceId = activity.getResources().getIdentifier(
                    "navigation_bar_height", "dimen", "android");
            // Uses the platform navigation_bar_height dimen; it returns 0 if that resource does
            // not exist.
            return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
        }

        return 0;
    }

    // Determine whether the NavBar exists by the visibility of the navigation bar background view.
    private static boolean hasNavBar(Activity activity) {
        // Any nonzero notch height counts as a bar being present, without further checks.
        if (NotchCompat.getNotchHeight() != 0) {
            return true;
        }

        View navButton = null;
        if (Build.VERSION.SDK_INT >= 21) {
            navButton = activity.findViewById(android.R.id.navigationBarBackground);
        }
        if (navButton == null) {
            // Before API 21, or when the view is missing, falls back to the cached hide-navigation
            // flag.
            return uiFlagChecked;
        }

        int visibility = navButton.getVisibility();
        return visibility != View.GONE && visibility != View.INVISIBLE;
    }

    private static boolean isNavBarHidden(Context context) {
        int result = 0;
        if (Build.VERSION.SDK_INT >= 17) {
            // Settings.Global exists only from API 17; a missing setting reads as 0, so the bar
            // counts as not hidden.
            result = Settings.Global.getInt(context.getContentResolver(), navBarSettingKey(), 0);
        }
        return result != 0;
    }

    private static String navBarSettingKey() {
        // Brand matching ignores case; an empty or unlisted brand uses navigationbar_is_min.
        String result;
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            result = "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("HUAWEI")) {
            result = "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            result = "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            result = "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            result = "navigation_gesture_on";
        } else {
            result = "navigationbar_is_min";
        }
        return result;
    }

    private static boolean hasNavBarByWindowSize(Context context) {
        if (DeviceInfo.sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int currentWidth = windowManager.getDefaultDisplay().getWidth();
            int currentHeight = windowManager.getDefaultDisplay().getHeight();
            boolean portrait = OperateCenter.getInstance().getConfig().isPortrait() ||
                    ((Activity) context).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            int notchHeight = NotchCompat.getStatusBarHeight(context);
            Point realSize = new Point();
            windowManager.getDefaultDisplay().getRealSize(realSize);
            // Checks the long axis for the orientation: portrait compares heights, otherwise
            // widths. Example in portrait: real height 2340, window 2200 and status bar 80 give
            // 2340 > 2280, so a bar is present.
            return portrait ? realSize.y > currentHeight + notchHeight : realSize.x > currentWidth + notchHeight;
        }

        return false;
    }
}
