/*
 * Dialog form of the corner panel: an HtmlDialog that closes itself on the shared close broadcast.
 * The constructor fixes the layout, cancelability, animation, width and theme, and registers a
 * receiver on the application context that dismisses the dialog. show applies notch padding to the
 * window and re-applies it whenever the display changes. dismiss unregisters both the receiver and
 * the display listener. Subclasses supply the content through HtmlDialog.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RelativeLayout;

import cn.m4399.operate.CloseCenterHelper;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

public abstract class BaseHtmlCloseDialog extends HtmlDialog {
    private BroadcastReceiver closeReceiver;
    private final boolean cornerEnabled;
    private DialogWindowHelper.DisplayRotationListener displayListener;

    public BaseHtmlCloseDialog(@NonNull Activity activity, boolean cornerEnabled, String title,
                               int style) {
        super(activity, title, style, new AbsDialog.DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ope_uc_general_html"))
                .cancelable(true)
                .animation(ResHelper.getStyleId("m4399.Operate.Anim.New.UserCenterDialog"))
                .width(-1)
                .theme(ResHelper.getStyleId("m4399.Operate.UserCenterDialog.Theme")));
        // The owner activity must be set first, since closeToGame, initViews and dismiss all read
        // it back.
        setOwnerActivity(activity);
        registerCloseReceiver(activity);
        this.cornerEnabled = cornerEnabled;
    }

    private void registerCloseReceiver(final Activity activity) {
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    dismiss();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        // Registered on the Application rather than the activity; dismiss unregisters it from that
        // same Application.
        activity.getApplication().registerReceiver(closeReceiver, CloseCenterHelper.closeActionFilter());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the dialog's window is set up before flags are applied.
        DialogWindowHelper.applyFullScreenFlags(getWindow());
    }

    @Override
    protected void initViews() {
        super.initViews();
        webView.addJsInterface(new BaseCornerFragment.AccountActionJsInterface(), "accountAction");
        RelativeLayout mRlParent = (RelativeLayout) findViewById(ResHelper.getViewId("m4399_ope_id_rl_parent"));
        mRlParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeToGame();
            }
        });
        // cornerEnabled decides how the parent layout is arranged.
        CloseCenterHelper.applyLayout(getOwnerActivity(), mRlParent, cornerEnabled);
    }

    protected void closeToGame() {
        // This broadcast also reaches this dialog's own receiver, which dismisses it.
        CloseCenterHelper.sendCloseBroadcast(getOwnerActivity());
    }

    @Override
    public void show() {
        super.show();

        DialogWindowHelper.applyNotchPadding(getWindow());
        // Re-apply the window padding whenever the display changes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Activity activity = getOwnerActivity();
            displayListener = new DialogWindowHelper.DisplayRotationListener() {
                @Override
                public void onDisplayChanged(int displayId) {
                    super.onDisplayChanged(displayId);
                    DialogWindowHelper.applyNotchPadding(getWindow());
                }
            };
            DialogWindowHelper.registerRotationListener(activity, displayListener);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // The receiver calls dismiss too, so clearing the field keeps repeated dismiss calls from
        // unregistering twice.
        if ((getOwnerActivity() != null) && (closeReceiver != null)) {
            getOwnerActivity().getApplication().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }

        // Removes the rotation listener added in show; on older APIs this passes null.
        DialogWindowHelper.unregisterRotationListener(getOwnerActivity(), displayListener);
    }
}
