/*
 * Applies short-edge cutout layout to activities, dialogs and window attributes on API 28 and
 * later, and probes whether the screen has a display cutout. detectCutout shows an invisible
 * full-screen dialog and posts a task to its decor view. That task reads the root window insets,
 * records the result in the static hasCutout flag and can report the cutout size through the
 * callback. The dialog is dismissed by whichever comes first: the posted task or a one-second
 * fallback timer on the main thread.
 */
package cn.m4399.operate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(28)
class DisplayCutoutHelper2 {

    void setImmersive(Activity activity) {
        NotchCompat.applyToActivity(activity);
    }

    void setDialogImmersive(Dialog dialog) {
        NotchCompat.applyToDialog(dialog);
    }

    /**
     * Short-edges mode lets window content extend into the cutout on the short screen edges. The
     * probe dialog uses the same mode, so its insets match what callers' windows get.
     */
    void applyCutoutMode(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = getCutoutMode();
    }

    private int getCutoutMode() {
        return WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    /**
     * Shared by every instance; it stays false until a probe obtains insets and is only
     * overwritten when insets are available.
     */
    static boolean hasCutout;

    void detectCutout(Activity activity, final ResultCallback4<Integer> callback, final boolean report) {
        final AbsDialog dialog = createDialog(activity);
        final View decorView = dialog.getWindow().getDecorView();
        // Set by the posted task so that the timeout does not dismiss the dialog a second time.
        final AtomicBoolean dismissed = new AtomicBoolean(false);

        if (decorView != null) {
            // post defers the read until the view is attached, which is when getRootWindowInsets
            // can return insets.
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    //返回 displayCutout 以及刘海的位置 top、left、bottom、right。
                    final WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
                    if (rootWindowInsets != null) {
                        hasCutout = rootWindowInsets.getDisplayCutout() != null;

                        // The callback fires only when report is true and insets were obtained. If
                        // the insets are null or the decor view is missing, the callback is never
                        // called.
                        if (report) {
                            reportCutoutSize(rootWindowInsets.getDisplayCutout(), callback);
                        }
                    }
                    dialog.dismiss();
                    dismissed.set(true);
                }
            });
        }

        // If the posted task has not run within 1000 ms, the dialog is dismissed anyway, so the
        // invisible window does not stay open.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!dismissed.get()) {
                    dialog.dismiss();
                }
            }
        }, 1000);

    }

    /**
     * Sends the first bounding rect's width in portrait or its height in landscape; for example, a
     * rect from left 400 to right 680 gives 280 in portrait. A cutout with no rects yields OK with
     * 0, and no cutout yields BAD with 0.
     */
    private void reportCutoutSize(DisplayCutout displayCutout, ResultCallback4<Integer> callback) {
        int s = 0;
        if (displayCutout != null) {
            // Portrait screen, rect.right - rect.left; landscape screen, rect.bottom - rect.top
            final List<Rect> rects = displayCutout.getBoundingRects();
            if (rects.size() > 0) {
                s = OperateCenter.getInstance().getConfig().isPortrait() ?
                        rects.get(0).right - rects.get(0).left :
                        rects.get(0).bottom - rects.get(0).top;
            }

            callback.onResult(new AlResult<>(AlResult.OK, s));
        } else {
            callback.onResult(new AlResult<>(AlResult.BAD, s));
        }
    }

    private AbsDialog createDialog(Activity activity) {
        final AbsDialog.DialogParams param = new AbsDialog.DialogParams()
                .width(-1)
                .theme(ResHelper.getStyleId("m4399.Operate.Theme.Dialog.Fullscreen"))
                .layout(ResHelper.getLayoutId("m4399_ope_support_dialog_confirm_message"));

        AbsDialog dialog = new AbsDialog(activity, param) {
            @Override
            protected void initViews() {

            }

            @Override
            protected void initData() {

            }
        };

        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        // Alpha 0 keeps the probe dialog invisible while it is still laid out and given insets.
        attributes.alpha = 0.0f;
        attributes.layoutInDisplayCutoutMode = getCutoutMode();
        dialog.getWindow().setAttributes(attributes);
        dialog.show();
        return dialog;
    }
}
