/*
 * HTML dialog that, once shown, pads the window for the notch and lays out its buttons for the
 * landscape flag. It also registers a "vice" close receiver and a display rotation listener on the
 * owner activity, and dismiss unregisters both. Touch-ups outside the content, above the top
 * padding in portrait or right of the vice width in landscape, send close broadcasts. Subclasses
 * set the landscape flag through setLandscape before show.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

public class CouponBaseDialog extends HtmlDialog {
    /**
     * Receiver and listener created in show and released in dismiss.
     */
    private BroadcastReceiver viceReceiver;
    private DialogWindowHelper.DisplayRotationListener displayListener;

    private boolean landscape;

    public CouponBaseDialog(@NonNull Activity activity, String url,
                            int layoutId, AbsDialog.DialogParams loader) {
        super(activity, url, layoutId, loader);
        // The owner activity is needed for the receiver, the rotation listener and the close
        // broadcasts.
        setOwnerActivity(activity);
    }

    @Override
    public void show() {
        super.show();

        Window window = getWindow();
        DialogWindowHelper.applyNotchPadding(window);

        // Buttons are laid out after super.show, using the landscape value at that moment.
        DialogWindowHelper.layoutDialogButtons(this, landscape);
        // Register the receiver that closes this dialog
        viceReceiver =
                DialogWindowHelper.registerCloseReceiver(getOwnerActivity(),
                                                         this,
                                                         "vice");

        // Lay the window out in the screen, inside the decor insets
        if (window != null) {
            // Mask and value are the same bits, so both flags are switched on.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            );
        }

        // Listen on display changes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Only created on API 17 and above. On older versions displayListener stays null, and
            // dismiss passes that null to unregisterRotationListener.
            displayListener =
                    new DialogWindowHelper.DisplayRotationListener() {
                        @Override
                        public void onDisplayChanged(int displayId) {
                            super.onDisplayChanged(displayId);
                            // Each display change lays the buttons out again.
                            DialogWindowHelper.layoutDialogButtons(
                                    CouponBaseDialog.this, landscape
                            );
                        }
                    };
            DialogWindowHelper.registerRotationListener(
                    getOwnerActivity(), displayListener
            );
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Runs after super.dismiss and pairs with each registration made in show.
        DialogWindowHelper.unregisterCloseReceiver(getOwnerActivity(),
                                                   viceReceiver);

        DialogWindowHelper.unregisterRotationListener(getOwnerActivity(),
                                                      displayListener);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Cloud configs and a portrait float button count as portrait, whatever the landscape
            // field says.
            boolean isPortrait =
                    OperateCenter.getInstance().getConfig().isForCloud()
                            || SdkFacade.getInstance().getFabController()
                                        .isPortrait();
            if (isPortrait) {
                // Portrait: a tap whose y falls inside the top heightPadding strip closes the
                // dialog.
                if (event.getY() < DialogWindowHelper.computeDimension(true,
                                                                       "heightPadding")) {
                    DialogWindowHelper.sendCloseBroadcasts(getOwnerActivity());
                }
            } else {
                // Landscape: a tap to the right of viceWidth closes the dialog.
                if (event.getX() > DialogWindowHelper.computeDimension(false,
                                                                       "viceWidth")) {
                    DialogWindowHelper.sendCloseBroadcasts(getOwnerActivity());
                }
            }
        }

        // The event is passed on to the base class in every case.
        return super.onTouchEvent(event);
    }

    protected void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }
}
