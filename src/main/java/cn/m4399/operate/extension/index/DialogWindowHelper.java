/*
 * Sizes, positions and wires up close behaviour for the floating-window and user-center screens,
 * shown either as a Dialog or as an Activity. Each layout method first asks the fab controller
 * whether it is in portrait: if so, the window is a bottom sheet with a computed height; otherwise
 * it is a side strip whose widths come from fixed fractions of the screen width. The screen sides
 * are cached in static fields shared by computeDimension and computeWindowDimension, and the notch
 * width is cached once it is measured. Every close button, and the short taps on surrounding
 * areas, end in sendCloseBroadcasts. Those broadcasts reach receivers made by
 * registerCloseReceiver, which cancel the dialog or finish the activity.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.ResultCallback4;

import java.util.List;

/**
 * 处理悬浮窗、个人中心等 Dialog 界面中的共性问题。
 */
public class DialogWindowHelper {
    /**
     * Both action strings are built when the class is first initialized, so OperateCenter's config
     * must already be set by then. Appending the game key gives each game its own close actions.
     */
    private static final String userCenterCloseAction = "new.handler.close.user.center"
            + OperateCenter.getInstance().getConfig().getGameKey();
    private static final String viceCloseAction =
            "new.handler.close.vice" + OperateCenter.getInstance().getConfig().getGameKey();
    // 最小边长
    private static int cachedMinSide;
    // 最大边长
    private static int cachedMaxSide;
    // 按下时刻，用于判断是否为短按
    private static long lastTouchTime;
    // 缓存的凹口尺寸，为 0 时需要重新获取
    private static int notchSize = 0;

    /**
     * Sizes the content container and the placeholder container to the same values, then makes
     * short taps on either parent view close both screens. Both containers must sit in a
     * RelativeLayout, or the casts below throw ClassCastException. If either container is missing,
     * nothing is changed and no listeners are attached.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void fitDialogLayout(Dialog dialog) {
        final View container = dialog.findViewById(ResHelper.getViewId("m4399_ope_id_container"));
        final View closeButton = dialog.findViewById(ResHelper.getViewId("m4399_ope_id_iv_close"));
        final View placeholderContainer =
                dialog.findViewById(ResHelper.getViewId("m4399_ope_id_placeholder_container"));
        final View placeholderClose =
                dialog.findViewById(ResHelper.getViewId("m4399_ope_id_iv_placeholder_close"));
        // Portrait means the bottom-sheet layout: full width with a computed height. Landscape
        // means a side strip: computed width and full height.
        final boolean isFullScreen = SdkFacade.getInstance().getFabController().isPortrait();
        Window window = dialog.getWindow();

        if (container != null && placeholderContainer != null) {
            RelativeLayout.LayoutParams lpContent =
                    (RelativeLayout.LayoutParams) container.getLayoutParams();
            // Returning here also skips attaching the touch listeners and resizing the close
            // buttons.
            if (lpContent == null) {
                return;
            }
            // Side-strip example at density 3 with a cached width of 1080 px: "left" is 1080*11/32
            // = 371, plus 16 dp (48 px) gives 419 px.
            lpContent.width = isFullScreen ? ViewGroup.LayoutParams.MATCH_PARENT :
                    computeWindowDimension(window, "left") + ResHelper.dpToPx(16);
            lpContent.height = isFullScreen ? computeWindowDimension(window, "height") +
                    ResHelper.dpToPx(20) : ViewGroup.LayoutParams.MATCH_PARENT;
            container.setLayoutParams(lpContent);

            RelativeLayout.LayoutParams lpPlaceholder =
                    (RelativeLayout.LayoutParams) placeholderContainer.getLayoutParams();
            if (lpPlaceholder == null) {
                return;
            }
            lpPlaceholder.width = isFullScreen ? ViewGroup.LayoutParams.MATCH_PARENT :
                    computeWindowDimension(window, "left") + ResHelper.dpToPx(16);
            lpPlaceholder.height = isFullScreen ? computeWindowDimension(window, "height") +
                    ResHelper.dpToPx(20) : ViewGroup.LayoutParams.MATCH_PARENT;
            placeholderContainer.setLayoutParams(lpPlaceholder);

            // 短按周边区域时关闭悬浮窗和小助手
            View parent = dialog.findViewById(ResHelper.getViewId("m4399_ope_id_parent"));
            // Treats a press shorter than 200 ms as a tap on the area around the content, and
            // closes both the user center and the vice screen.
            parent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // lastTouchTime is one static value shared by both listeners and by
                            // every dialog, so only the most recent ACTION_DOWN counts.
                            lastTouchTime = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_UP:
                            if (System.currentTimeMillis() - lastTouchTime < 200) {
                                // 关闭悬浮窗和小助手
                                sendCloseBroadcasts(dialog.getOwnerActivity());
                            }

                            break;
                        default:
                            break;
                    }

                    // Returning false leaves the event unconsumed, so the views under this one
                    // still handle the same gesture.
                    return false;
                }
            });

            parent = dialog.findViewById(ResHelper.getViewId("m4399_ope_id_placeholder_parent"));
            parent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastTouchTime = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_UP:
                            if (System.currentTimeMillis() - lastTouchTime < 200) {
                                // 关闭悬浮窗和小助手
                                sendCloseBroadcasts(dialog.getOwnerActivity());
                            }

                            break;
                        default:
                            break;
                    }

                    return false;
                }
            });

            // One LayoutParams object, taken from the placeholder close view, is resized and then
            // set on both close views. Bottom layout makes them 64x20 dp; side layout makes them
            // 16x48 dp.
            ViewGroup.LayoutParams lpClose = placeholderClose.getLayoutParams();
            lpClose.width = ResHelper.dpToPx(isFullScreen ? 64 : 16);
            lpClose.height = ResHelper.dpToPx(isFullScreen ? 20 : 48);
            closeButton.setLayoutParams(lpClose);
            placeholderClose.setLayoutParams(lpClose);
        }
    }

    /**
     * Lays out the dialog window itself as a bottom sheet or a side strip, hides both divider
     * lines, and makes the close button, the container and the placeholder close button send the
     * close broadcasts. Unlike layoutDialogWindow, it uses computeDimension, which re-reads the
     * screen size on every call.
     */
    @SuppressLint("RtlHardcoded")
    public static void layoutDialogButtons(Dialog dialog, boolean isDisplayOnLeft) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        final WindowManager.LayoutParams lp = window.getAttributes();
        // A cloud-game config forces the bottom layout even when the fab controller is not in
        // portrait.
        final boolean isFullScreen = OperateCenter.getInstance().getConfig().isForCloud() ||
                SdkFacade.getInstance().getFabController().isPortrait();
        lp.gravity = isFullScreen ? Gravity.BOTTOM : Gravity.LEFT;

        final View closeButton = dialog.findViewById(ResHelper.getViewId("m4399_ope_id_iv_close"));
        final View placeholderClose =
                dialog.findViewById(ResHelper.getViewId("m4399_ope_id_iv_placeholder_close"));
        final View line = dialog.findViewById(ResHelper.getViewId("m4399_ope_id_line"));
        if (line != null) {
            line.setVisibility(View.GONE);
        }

        final View line1 = dialog.findViewById(ResHelper.getViewId("m4399_ope_id_placeholder_line"));
        if (line1 != null) {
            line1.setVisibility(View.GONE);
        }

        if (closeButton == null || placeholderClose == null) {
            return;
        }

        // Moves each close view's content sideways by half a dp.
        closeButton.scrollTo(ResHelper.dpToPx(0.5f), 0);
        placeholderClose.scrollTo(ResHelper.dpToPx(0.5f), 0);
        // Example at density 3 with a cached width of 1080: left 371 and right 270-48 = 222, so
        // viceWidth is 1080-371-222 = 487. On API 26 and above, half a dp (1.5 px, truncated by
        // dpToPx) is added.
        lp.width = isFullScreen ? WindowManager.LayoutParams.MATCH_PARENT :
                computeDimension(false, "viceWidth") +
                        (Build.VERSION.SDK_INT >= 26 ? ResHelper.dpToPx(0.5f) : 0);
        lp.height = isFullScreen ? computeDimension(true, "height") +
                ResHelper.dpToPx(20) : WindowManager.LayoutParams.MATCH_PARENT;

        // If setAttributes throws, the exception is dropped and the window keeps the attributes it
        // already had.
        try {
            window.setAttributes(lp);
        } catch (Exception e) {
            // ignored
        }

        ViewGroup.LayoutParams lpClose = placeholderClose.getLayoutParams();
        lpClose.width = ResHelper.dpToPx(isFullScreen ? 64 : 16);
        lpClose.height = ResHelper.dpToPx(isFullScreen ? 20 : 48);
        closeButton.setLayoutParams(lpClose);
        placeholderClose.setLayoutParams(lpClose);

        // Alpha 0 only hides the buttons. They still take clicks, so the listeners below fire
        // whether or not they are visible.
        closeButton.setAlpha(isDisplayOnLeft ? 1 : 0);
        placeholderClose.setAlpha(isDisplayOnLeft ? 1 : 0);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });

        // 点击容器区域同样关闭
        View parent = dialog.findViewById(ResHelper.getViewId("m4399_ope_id_container"));
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        placeholderClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
    }

    /**
     * Positions the dialog window after the notch width is known. fetchNotchSize may call the
     * callback twice: once at once with the cached width (0 before any measurement), and again
     * after the decor view has laid out. Each call sets the layout again, with the latest notch
     * width.
     */
    @SuppressLint("RtlHardcoded")
    public static void layoutDialogWindow(final Dialog dialog, final boolean switchToLeft, boolean showCloseBtns) {
        final Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        final WindowManager.LayoutParams lp = window.getAttributes();
        final boolean isFullScreen = SdkFacade.getInstance().getFabController().isPortrait();
        lp.gravity = isFullScreen ? Gravity.BOTTOM : Gravity.LEFT;

        final View closeButton = dialog.findViewById(ResHelper.getViewId("m4399_ope_id_iv_close"));
        final View placeholderClose =
                dialog.findViewById(ResHelper.getViewId("m4399_ope_id_iv_placeholder_close"));

        // This callback can run after the synchronous code below this call has already set up the
        // close buttons and listeners.
        fetchNotchSize(window, new ResultCallback4<Integer>() {
            @Override
            public void onResult(AlResult<Integer> alr) {
                int notchWidth = 0;
                // The notch offset is used only in landscape at ROTATION_90. At other rotations,
                // or in portrait, the window is not shifted.
                if (getRotation() == Surface.ROTATION_90 && !isFullScreen) {
                    notchWidth = alr.data();
                }
                if (switchToLeft) {
                    // NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it.
                    // WATCH_OUTSIDE_TOUCH still sends the dialog an ACTION_OUTSIDE event for them.
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
                    // Moves the window right by the left-strip width plus the notch. Example: 371
                    // + 80 gives x = 451 px.
                    lp.x = computeWindowDimension(window, "left") + notchWidth;
                } else {
                    final View line = dialog.findViewById(ResHelper.getViewId("m4399_ope_id_line"));
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    final View line1 =
                            dialog.findViewById(ResHelper.getViewId("m4399_ope_id_placeholder_line"));
                    if (line1 != null) {
                        line1.setVisibility(View.GONE);
                    }

                    // Returning here also skips setting width, height and attributes for this
                    // callback run.
                    if (closeButton == null || placeholderClose == null) {
                        return;
                    }

                    closeButton.scrollTo(ResHelper.dpToPx(0.5f), 0);
                    placeholderClose.scrollTo(ResHelper.dpToPx(0.5f), 0);
                }

                // Side width is viceWidth from the cached sizes. Bottom height is 13/16 of the
                // cached height plus 20 dp. Example: 1920*13/16 = 1560, plus 60 = 1620 px at
                // density 3.
                lp.width = isFullScreen ? WindowManager.LayoutParams.MATCH_PARENT :
                        computeWindowDimension(window, "viceWidth") +
                                (Build.VERSION.SDK_INT >= 26 ? ResHelper.dpToPx(0.5f) : 0);
                lp.height = isFullScreen ? computeWindowDimension(window, "height") +
                        ResHelper.dpToPx(20) : WindowManager.LayoutParams.MATCH_PARENT;

                try {
                    window.setAttributes(lp);
                } catch (Exception e) {
                    // ignored
                }
            }
        });

        // The code from here on runs synchronously, whether or not the notch callback has run yet.
        if (closeButton == null || placeholderClose == null) {
            return;
        }
        ViewGroup.LayoutParams lpClose = placeholderClose.getLayoutParams();
        lpClose.width = ResHelper.dpToPx(isFullScreen ? 64 : 16);
        lpClose.height = ResHelper.dpToPx(isFullScreen ? 20 : 48);
        closeButton.setLayoutParams(lpClose);
        placeholderClose.setLayoutParams(lpClose);

        // showCloseBtns only changes alpha, so hidden buttons still take clicks.
        closeButton.setAlpha(showCloseBtns ? 1 : 0);
        placeholderClose.setAlpha(showCloseBtns ? 1 : 0);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭悬浮窗和小助手
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });

        // 点击容器区域同样关闭
        View parent = dialog.findViewById(ResHelper.getViewId("m4399_ope_id_container"));
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭悬浮窗和小助手
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        placeholderClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭悬浮窗和小助手
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
    }

    /**
     * Does the same job for the Activity form of these screens. In portrait, the content becomes a
     * bottom sheet, and a tap on the parent closes both screens. In landscape, both containers are
     * padded by the side widths, so content sits between the left and right strips.
     */
    public static void layoutActivityWindow(final Activity activity) {
        if (activity == null) {
            return;
        }

        final View container = activity.findViewById(ResHelper.getViewId("m4399_ope_id_container"));
        final View closeButton = activity.findViewById(ResHelper.getViewId("m4399_ope_id_iv_close"));
        final View placeholderContainer =
                activity.findViewById(ResHelper.getViewId("m4399_ope_id_placeholder_container"));
        final View placeholderClose =
                activity.findViewById(ResHelper.getViewId("m4399_ope_id_iv_placeholder_close"));

        // Example at density 3 with a cached width of 1080: paddingLeft is 371 and paddingRight is
        // 222. Both are 0 in portrait.
        final int paddingLeft = computeWindowDimension(activity.getWindow(), "left");
        final int paddingRight = computeWindowDimension(activity.getWindow(), "right");

        final boolean isFullScreen = SdkFacade.getInstance().getFabController().isPortrait();
        if (isFullScreen) {
            Window window = activity.getWindow();
            // 点击周边区域时关闭
            View parent = activity.findViewById(ResHelper.getViewId("m4399_ope_id_parent"));
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCloseBroadcasts(activity);
                }
            });

            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;

            ViewGroup.LayoutParams lpContent = container.getLayoutParams();
            lpContent.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Height is 13/16 of the cached height plus 20 dp, matching the dialog bottom sheet.
            lpContent.height = computeWindowDimension(window, "height") +
                    ResHelper.dpToPx(20);
            container.setLayoutParams(lpContent);
        } else {
            container.setPadding(paddingLeft, 0, paddingRight, 0);
            placeholderContainer.setPadding(paddingLeft, 0, paddingRight, 0);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭悬浮窗和小助手
                sendCloseBroadcasts(activity);
            }
        });

        final View placeholderCloseBtn =
                activity.findViewById(ResHelper.getViewId("m4399_ope_id_iv_placeholder_close"));
        placeholderCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭悬浮窗和小助手
                sendCloseBroadcasts(activity);
            }
        });

        // As in the dialog methods, one LayoutParams object is shared by both close views.
        ViewGroup.LayoutParams lpClose = placeholderClose.getLayoutParams();
        lpClose.width = ResHelper.dpToPx(isFullScreen ? 64 : 16);
        lpClose.height = ResHelper.dpToPx(isFullScreen ? 20 : 48);
        closeButton.setLayoutParams(lpClose);
        placeholderClose.setLayoutParams(lpClose);
    }

    /**
     * @param visibility One of {@link View#VISIBLE}, {@link View#INVISIBLE}, or {@link View#GONE}.
     */
    public static void setPlaceholderVisibility(Dialog dialog, int visibility) {
        // The whole placeholder parent is shown or hidden, together with its close button and its
        // touch listener.
        View placeholderView =
                dialog.findViewById(ResHelper.getViewId("m4399_ope_id_placeholder_parent"));
        if (placeholderView != null) {
            placeholderView.setVisibility(visibility);
        }
    }

    /**
     * 更新占位容器与 close button 的可见状态.
     *
     * @param dialog the dialog to operate.
     * @param visibility 大于 99 时隐藏占位容器并显示关闭按钮，否则相反.
     */
    public static void updateCloseVisibility(Dialog dialog, int visibility) {
        // The threshold is 99. Example: 100 hides the placeholder container and shows the close
        // button; 99 shows the placeholder and makes the close button INVISIBLE, so it keeps its
        // space in the layout.
        View placeholderContainer =
                dialog.findViewById(ResHelper.getViewId("m4399_ope_id_placeholder_container"));
        if (placeholderContainer != null) {
            placeholderContainer.setVisibility(visibility > 99 ? View.GONE : View.VISIBLE);
        }

        View closeButton = dialog.findViewById(ResHelper.getViewId("m4399_ope_id_iv_close"));
        if (closeButton != null) {
            closeButton.setVisibility(visibility > 99 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * 计算 Window 应拥有的相关尺寸.
     *
     * @param isFullScreen 是否为全屏（底部）布局
     * @param flag 需要获取的值对应的标识
     * @return 指定标识的尺寸.
     */
    public static int computeDimension(boolean isFullScreen, String flag) {
        // Re-reads the screen size on every call, with no refresh check. Both cached sides live in
        // statics shared with computeWindowDimension.
        int win = ResHelper.getScreenWidth();

        // 变化超过 50dp 才更新，避免细微抖动
        if (Math.abs(win - cachedMinSide) > ResHelper.dpToPx(50)) {
            cachedMinSide = win;
        }

        win = ResHelper.getScreenHeight();
        // In the bottom layout, the larger of height and width becomes the cached long side.
        if (isFullScreen && win < ResHelper.getScreenWidth()) {
            win = ResHelper.getScreenWidth();
        }

        if (Math.abs(win - cachedMaxSide) > ResHelper.dpToPx(50)) {
            cachedMaxSide = win;
        }

        // 云游戏全屏时需保证最小边不大于最大边
        if (OperateCenter.getInstance().getConfig().isForCloud() && isFullScreen) {
            // If the cached width is larger than the cached height, the two are swapped, and the
            // swap stays in the shared cache.
            int temp = cachedMinSide;
            if (cachedMinSide > cachedMaxSide) {
                cachedMinSide = cachedMaxSide;
                cachedMaxSide = temp;
            }
        }

        // Integer division truncates: 1080*11/32 = 371 and 1080/4 = 270. Both side widths are 0 in
        // the bottom layout.
        int leftWidth = isFullScreen ? 0 : cachedMinSide * 11 / 32;
        int rightWidth = isFullScreen ? 0 : cachedMinSide / 4 - ResHelper.dpToPx(16);

        // Example at density 3, side layout, sides 1080 and 1920: "mainRight" 661, "viceWidth"
        // 487, "width" 858, "heightPadding" 1920*3/16-60 = 300, "height" 1560. Any unknown flag
        // returns 0.
        switch (flag) {
            case "left": return leftWidth;
            case "right": return rightWidth;
            case "mainRight": return isFullScreen ? 0 : (cachedMinSide - leftWidth -
                    ResHelper.dpToPx(16));
            case "viceWidth": return cachedMinSide - leftWidth - rightWidth;
            case "heightPadding": return cachedMaxSide * 3 / 16 - ResHelper.dpToPx(20);
            case "height": return cachedMaxSide * 13 / 16;
            case "width": return cachedMinSide - rightWidth;
            default: return 0;
        }
    }

    /**
     * Same formulas as computeDimension, but the screen is re-read only under the condition below.
     * Between refreshes, the cached sides are reused, even after rotation.
     */
    public static int computeWindowDimension(Window window, String flag) {
        final boolean isFullScreen = SdkFacade.getInstance().getFabController().isPortrait();
        int win;

        // Re-reads when the cache is empty, when the fab controller asks for it, or after
        // setForceRefresh(true). The 50 dp check still applies inside.
        if (cachedMinSide == 0 || SdkFacade.getInstance().getFabController().needsRefresh() || forceRefresh) {
            // 变化超过 50dp 才更新，避免细微抖动
            win = ResHelper.getScreenWidth();
            if (Math.abs(win - cachedMinSide) > ResHelper.dpToPx(50)) {
                cachedMinSide = win;
            }

            win = ResHelper.getScreenHeight();
            if (isFullScreen && win < ResHelper.getScreenWidth()) {
                win = ResHelper.getScreenWidth();
            }

            if (Math.abs(win - cachedMaxSide) > ResHelper.dpToPx(50)) {
                cachedMaxSide = win;
            }

            // The forced refresh is used once and then cleared. Later calls rely on the cache
            // again until another trigger.
            forceRefresh = false;
        }

        // 云游戏全屏时需保证最小边不大于最大边
        if (OperateCenter.getInstance().getConfig().isForCloud() && isFullScreen) {
            int temp = cachedMinSide;
            if (cachedMinSide > cachedMaxSide) {
                cachedMinSide = cachedMaxSide;
                cachedMaxSide = temp;
            }
        }

        int leftWidth = isFullScreen ? 0 : cachedMinSide * 11 / 32;
        int rightWidth = isFullScreen ? 0 : cachedMinSide / 4 - ResHelper.dpToPx(16);

        switch (flag) {
            case "left": return leftWidth;
            case "right": return rightWidth;
            case "mainRight": return isFullScreen ? 0 : (cachedMinSide - leftWidth -
                    ResHelper.dpToPx(16));
            case "viceWidth": return cachedMinSide - leftWidth - rightWidth;
            case "heightPadding": return cachedMaxSide * 3 / 16 - ResHelper.dpToPx(20);
            case "height": return cachedMaxSide * 13 / 16;
            case "width": return cachedMinSide - rightWidth;
            default: return 0;
        }
    }

    // 为 true 时，下次计算尺寸前强制刷新屏幕边长
    private static boolean forceRefresh;
    /**
     * Marks the cached screen sides for re-reading on the next computeWindowDimension call.
     * computeDimension ignores this flag.
     */
    public static void setForceRefresh(boolean forceRefresh) {
        DialogWindowHelper.forceRefresh = forceRefresh;
    }

    /**
     * Sent with the activity's context as an implicit broadcast carrying the game-specific
     * user-center action.
     */
    private static void sendUserCenterClose(Activity activity) {
        activity.sendBroadcast(new Intent(userCenterCloseAction));
    }

    public static void sendViceClose(Activity activity) {
        activity.sendBroadcast(new Intent(viceCloseAction));
    }

    /**
     * Closes both screens: user center first, then the vice screen. Each receiver from
     * registerCloseReceiver reacts only to the action in its filter.
     */
    public static void sendCloseBroadcasts(Activity activity) {
        sendUserCenterClose(activity);
        sendViceClose(activity);
    }

    /**
     * Registers a receiver that cancels alertDlg, or finishes the activity when alertDlg is null.
     * Any throwable is printed rather than thrown. type picks the action through buildCloseFilter.
     * The returned receiver must be passed to unregisterCloseReceiver.
     */
    public static BroadcastReceiver registerCloseReceiver(final Activity activity,
                                                          final Dialog alertDlg, String type) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context cntxt, Intent intent) {
                try {
                    if (alertDlg == null) {
                        activity.finish();
                    } else {
                        alertDlg.cancel();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        // Registered on the Application context, so it stays active after the activity is gone
        // until it is unregistered there.
        activity.getApplication().registerReceiver(receiver, buildCloseFilter(type));

        return receiver;
    }

    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver receiver) {
        if (activity == null || receiver == null) {
            return;
        }

        try {
            // Unregisters from the same Application context used when registering. Unregistering
            // twice throws IllegalArgumentException, which is caught and printed.
            activity.getApplication().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only "vice" and "userCenter" add an action. Any other type gives an empty filter, so the
     * receiver never matches.
     */
    public static IntentFilter buildCloseFilter(String type) {
        IntentFilter filter = new IntentFilter();

        switch (type) {
            case "vice":
                filter.addAction(viceCloseAction);
                break;
            case "userCenter":
                filter.addAction(userCenterCloseAction);
                break;
            default:
                break;
        }

        return filter;
    }

    /**
     * Handles the display cutout for the side layout. In portrait, or below API 28, the notch
     * spacer view is hidden. Otherwise the window may draw into the short-edge cutout, and the
     * spacer is shown only at ROTATION_90 with its width set to the measured notch.
     */
    public static void applyNotchPadding(final Window window) {
        if (window == null) {
            return;
        }

        final View notchView =
                window.findViewById(ResHelper.getViewId("m4399_ope_id_notch"));
        if (notchView == null) {
            return;
        }

        final boolean isFullScreen = SdkFacade.getInstance().getFabController().isPortrait();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                isFullScreen) {
            notchView.setVisibility(View.GONE);
        } else {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                // SHORT_EDGES lets the window extend into the cutout area on the short edges of
                // the screen.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            } catch (Exception e) {
                // ignored
            }

            View decorView = window.getDecorView();
            // At ROTATION_90, the system UI flags are replaced by just LAYOUT_STABLE and
            // LAYOUT_FULLSCREEN. At other rotations only those two bits are cleared, and the rest
            // are kept.
            if (getRotation() == Surface.ROTATION_90) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
            }

            notchView.setVisibility(getRotation() == Surface.ROTATION_90 ?
                    View.VISIBLE : View.GONE);

            // 获取凹口尺寸
            fetchNotchSize(window, new ResultCallback4<Integer>() {
                @Override
                public void onResult(AlResult<Integer> alr) {
                    // May run twice: first with the cached width (0 before any measurement), then
                    // with the measured width once the decor view has posted.
                    ViewGroup.LayoutParams lp = notchView.getLayoutParams();
                    lp.width = alr.data();
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    notchView.setLayoutParams(lp);
                }
            });
        }
    }

    /**
     * DisplayCutout and getRootWindowInsets cutout data exist only from API 28.
     */
    @SuppressLint("AnnotateVersionCheck")
    private static boolean hasDisplayCutoutApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Returns the notch thickness through the callback. When it is not yet cached on API 28+, the
     * callback runs at once with 0, and the first bounding rect of the cutout is measured after
     * the decor view has laid out. In every other case, the cached value is passed back
     * synchronously, once.
     */
    public static void fetchNotchSize(final Window window, final ResultCallback4<Integer> callback) {
        if (hasDisplayCutoutApi() && window != null && notchSize == 0) {
            // 等待 decorView 布局后再读取 insets
            final View decorView = window.getDecorView();
            // post queues the read after the current layout pass, so the root insets are
            // available. It always runs after the synchronous callback below.
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    WindowInsets insets = decorView.getRootWindowInsets();
                    if (insets != null) {
                        DisplayCutout cutout = insets.getDisplayCutout();
                        if (cutout != null) {
                            List<Rect> rects = cutout.getBoundingRects();
                            // With no insets, no cutout or no rects, there is no second callback
                            // and notchSize stays 0, so the next call tries again.
                            if (rects == null || rects.size() <= 0) {
                                return;
                            }
                            // Portrait uses the rect's height and landscape its width. Example: a
                            // rect from left 0 to right 80 gives 80 px.
                            notchSize = SdkFacade.getInstance().getFabController().isPortrait() ?
                                    rects.get(0).bottom - rects.get(0).top :
                                    rects.get(0).right - rects.get(0).left;

                            callback.onResult(new AlResult<>(AlResult.OK, notchSize));
                        }
                    }
                }
            });

            // 先以缓存的尺寸回调一次
            callback.onResult(new AlResult<>(AlResult.OK, notchSize));
        } else {
            // Runs synchronously, passing the cached size, or 0 when below API 28, the window is
            // null and nothing is cached.
            callback.onResult(new AlResult<>(AlResult.OK, notchSize));
        }
    }

    /**
     * Sets the navigation bar for the side layout. On API 21+ it clears translucency, draws the
     * bar background and makes it transparent. On API 19–20 it makes the bar translucent instead.
     * In portrait, the bar flags are not touched.
     */
    public static void applyFullScreenFlags(Window window) {
        if (window == null) {
            return;
        }

        final boolean isFullScreen = SdkFacade.getInstance().getFabController().isPortrait();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                !isFullScreen) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                !isFullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // On API 29+ the system's contrast scrim on both bars is turned off, whatever the
        // orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * Every display callback is empty. Behaviour comes from subclasses passed to
     * registerRotationListener.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static class DisplayRotationListener implements DisplayManager.DisplayListener {
        @Override
        public void onDisplayAdded(int i) {

        }

        @Override
        public void onDisplayRemoved(int i) {

        }

        @Override
        public void onDisplayChanged(int i) {

        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, such as the main thread. Display events are delivered there.
     */
    public static void registerRotationListener(Activity activity,
            DisplayRotationListener rotationListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE))
                    .registerDisplayListener(rotationListener, new Handler());
        }
    }

    /**
     * Must be called with the same listener instance that was registered, or the DisplayManager
     * keeps delivering to it.
     */
    public static void unregisterRotationListener(Activity activity,
            DisplayRotationListener rotationListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                activity != null && rotationListener != null) {
            ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE)).
                    unregisterDisplayListener(rotationListener);
        }
    }

    /**
     * Reads the rotation of the default display through the application context, not through any
     * particular window.
     */
    private static int getRotation() {
        return ((WindowManager)
                AppContext.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
    }
}
