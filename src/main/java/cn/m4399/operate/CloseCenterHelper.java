/*
 * Sizes and pads a dialog's root view, and sends and filters a close broadcast whose action is
 * scoped to each game. applyLayout finds the container and turns off clipping in fullscreen.
 * Otherwise it pads the parent at the top in portrait, or on the right in landscape. The two pad
 * sizes are computed once from the screen size, then kept in static fields for every later call.
 * closeActionFilter and sendCloseBroadcast share one action string, so a receiver registered with
 * the filter gets the broadcast.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import cn.m4399.operate.extension.index.CornerLinearLayout;
import cn.m4399.operate.extension.index.DialogWindowHelper;

public class CloseCenterHelper {

    /**
     * Appending the game key makes the action differ per game. The value is fixed when the class
     * loads, so the config must already hold the key by then.
     */
    private static final String closeAction = "close.user.center.html.dialog"
            + OperateCenter.getInstance().getConfig().getGameKey();

    private static int topPadding;
    private static int sideWidth;

    public static void applyLayout(final Activity activity, View parent, boolean fullscreen) {
        final CornerLinearLayout container = (CornerLinearLayout) parent.findViewById(
                ResHelper.getViewId("m4399_ope_id_ll_container"));
        // An empty click listener makes the container clickable, so it consumes taps instead of
        // passing them to the parent.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        container.setClipDisabled(fullscreen);

        if (fullscreen || !PackageChecker.isActivityAlive(activity)) {
            return;
        }

        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();
        int horizontal, vertical;
        // Zero means the sizes are not computed yet. Once set, they are kept for the process, so a
        // later rotation or resize does not recompute them.
        if (topPadding == 0) {
            int w = ResHelper.getScreenWidth();
            int h = ResHelper.getScreenHeight();
            // Orients the raw width and height by the configured orientation. For example, a
            // 1080x1920 screen in landscape gives horizontal 1920 and vertical 1080.
            horizontal = portrait ? Math.min(w, h) : Math.max(w, h);
            vertical = portrait ? Math.max(w, h) : Math.min(w, h);

            sideWidth = horizontal - DialogWindowHelper.computeWindowDimension(
                    activity.getWindow(), "viceWidth");
            // Integer math: with vertical 1920, topPadding is 1920*3/16 = 360.
            topPadding = vertical * 3 / 16;
        }

        int top = portrait ? topPadding : 0;
        int right = portrait ? 0 : sideWidth;
        parent.setPadding(0, top, right, 0);
    }

    public static IntentFilter closeActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(closeAction);
        return filter;
    }

    public static void sendCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(closeAction));
        // Sends this helper's action first, then the close broadcasts from DialogWindowHelper.
        DialogWindowHelper.sendCloseBroadcasts(activity);
    }
}
