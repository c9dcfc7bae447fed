/*
 * Works out the screen area available to a floating window and builds the WindowManager parameters
 * used to add it. getScreenSize starts from the size the default display reports. On Android 9 and
 * later it compares that size with the real size to detect a navigation bar, then corrects for the
 * notch, the status bar and the navigation bar. Below 9 it corrects only tall screens, or one
 * brand whose navigation bar is hidden. createLayoutParams picks the window type from the kind of
 * context and the API level.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.NavigationBarUtils;
import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.OperateCenter;

public class FabWindows {
    /**
     * Returns width, then height, in pixels; the axis that gets corrected follows the configured
     * orientation, not the display's.
     */
    public static Pair<Integer, Integer> getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = wm.getDefaultDisplay().getHeight();
        //获取屏幕方向
        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        int statusBarHeight = NotchCompat.getStatusBarHeight(context);
        boolean isShowBottomNavigationBar = NavigationBarUtils.isNavBarShown();
        String brand = Build.BRAND;
        boolean hasNavigationBar = false;
        //获取是否有导航栏(所有导航栏,也就是虚拟按键)
        if (DeviceInfo.sdkInt >= Build.VERSION_CODES.P) {
            // The real size includes the system bars and the reported size does not. For example,
            // in portrait a real height of 2340 against a reported 2200 plus a status bar of 80
            // gives 2340 > 2280, so a navigation bar is assumed.
            Point realPoint = new Point();
            wm.getDefaultDisplay().getRealSize(realPoint);
            //真实尺寸大于可用尺寸加状态栏高度时，判断为有导航栏
            hasNavigationBar = isPortrait ? realPoint.y > screenHeight + statusBarHeight :
                    realPoint.x > screenWidth + statusBarHeight;
            // For one brand, the size comparison is replaced by the visibility flag that
            // NavigationBarUtils keeps.
            if (hasNavigationBar && "ZTE".equals(brand)) {
                hasNavigationBar = NavigationBarUtils.navBarVisible;
            }
            //有刘海屏、导航栏显示，或中兴手机未检测到导航栏时，使用真实尺寸
            if (NotchCompat.getNotchHeight() != 0 || (hasNavigationBar && isShowBottomNavigationBar)
                    || (!hasNavigationBar && "ZTE".equals(brand))) {
                // This branch runs when there is a notch, when a navigation bar was detected and
                // is shown, or for one brand when none was detected; the real size then replaces
                // the reported size.
                screenHeight = realPoint.y;
                screenWidth = realPoint.x;
                //非刘海屏且不是黑鲨、荣耀手机时，扣除状态栏高度
                if ((NotchCompat.getNotchHeight() == 0)
                        && !("blackshark".equals(brand) || "HONOR".equals(brand))) {
                    if ((isPortrait)) {
                        screenHeight = realPoint.y - statusBarHeight;
                    } else {
                        screenWidth = realPoint.x - statusBarHeight;
                    }
                }
            }
            //刘海屏有导航栏但未显示时，扣除导航栏高度
            if (NotchCompat.getNotchHeight() != 0 && hasNavigationBar && (!isShowBottomNavigationBar)) {
                // This works on the size chosen above, so on a notched screen the height of a
                // hidden navigation bar comes off the real size.
                if (isPortrait) {
                    screenHeight = screenHeight - NavigationBarUtils.getNavBarHeight(true, context);
                } else {
                    screenWidth = screenWidth - NavigationBarUtils.getNavBarHeight(true, context);
                }
            }
        }
        //Android 9.0 以下
        if (DeviceInfo.sdkInt < Build.VERSION_CODES.P) {
            //上面用旧算法得到的尺寸, 我们再根据实际情况来处理
            if (isTallScreen(context)) {
                // On tall screens the status bar is dropped and the navigation bar is added back
                // when it is shown; e.g. portrait 2000 - 80 + 120 = 2040.
                if (isPortrait) {
                    screenHeight = screenHeight - statusBarHeight + (isShowBottomNavigationBar
                            ? NavigationBarUtils.getNavBarHeight(true, context) : 0);
                } else {
                    screenWidth = screenWidth - statusBarHeight + (isShowBottomNavigationBar
                            ? NavigationBarUtils.getNavBarHeight(true, context) : 0);
                }
            } else {
                //中兴手机导航栏未显示时进行适配
                if ("ZTE".equals(brand) && !NavigationBarUtils.navBarVisible) {
                    // For one brand with a hidden navigation bar, the axis grows by twice the
                    // status bar height; e.g. 1920 + 2 × 60 = 2040.
                    if (isPortrait) {
                        screenHeight += statusBarHeight * 2;
                    } else {
                        screenWidth += statusBarHeight * 2;
                    }
                }
            }
        }
        return new Pair<>(screenWidth, screenHeight);
    }

    static WindowManager.LayoutParams createLayoutParams(Context context) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // The window never takes focus and lets touches outside it reach the windows behind, while
        // still being told about them; it may also extend beyond the screen limits.
        params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //如果有导航栏
            if (NavigationBarUtils.isNavBarShown()) {
                params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            }
        }
        // A non-Activity context gets an overlay type chosen by API level. Before KitKat, and on
        // 7.1, it is TYPE_PHONE. From KitKat to 7.0 it is TYPE_TOAST, except for one manufacturer.
        // From 8.0 on it is TYPE_APPLICATION_OVERLAY. An Activity context gets TYPE_APPLICATION.
        if (!(context instanceof Activity)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                    params.type = WindowManager.LayoutParams.TYPE_PHONE;
                } else {
                    params.type = WindowManager.LayoutParams.TYPE_TOAST;
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
        } else {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        }
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.setTitle("GameAssistWindow:" + System.currentTimeMillis());
        // Called after every other field is set, so the assignments above cannot overwrite what it
        // changes.
        NotchCompat.adjustLayoutParams(params);
        return params;
    }

    /**
     *  是否是长宽比不小于 1.97 的全面屏
     */
    private static boolean isTallScreen(Context context) {
        boolean isTallScreen = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            // The long side is divided by the short side, so orientation does not matter; e.g.
            // 2340 / 1080 ≈ 2.17 passes and 1920 / 1080 ≈ 1.78 does not.
            float heightMax = Math.max(point.x, point.y);
            float heightMin = Math.min(point.x, point.y);
            if (heightMax / heightMin >= 1.97f) {
                isTallScreen = true;
            }
        }
        return isTallScreen;
    }
}
