/*
 * Dialog that closes itself when an app-wide broadcast with action closeAction arrives. The
 * constructor registers the receiver on the Application context. dismiss unregisters it and then
 * runs the real dismiss 800 ms later through a Handler. Because closeAction ends with the
 * configured game key, each game listens on its own action.
 */
package cn.m4399.operate.anti.heartbeat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.annotation.NonNull;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * Dialog that dismisses itself when the close broadcast is received.
 */
public class CloseDialog extends ActionDialog {

    /**
     * Built once when the class is initialized, so the OperateCenter config must already be
     * available by then.
     */
    public final static String closeAction = "close.secondary.dialog"
            + OperateCenter.getInstance().getConfig().getGameKey();
    private BroadcastReceiver closeReceiver;


    public CloseDialog(@NonNull Activity context, AbsDialog.DialogParams params) {
        super(context, params);
        setOwnerActivity(context);
        registerCloseReceiver(context);
    }

    private void registerCloseReceiver(Activity context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(closeAction);
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        // Registered on the Application rather than the activity, so the receiver stays active
        // until dismiss unregisters it.
        context.getApplication().registerReceiver(closeReceiver, filter);
    }

    @Override
    protected void initViews() {
        // Nothing to initialize.
    }

    @Override
    public void dismiss() {
        // Clearing the field makes a second dismiss skip unregistering, which would otherwise
        // throw for a receiver that is no longer registered.
        if (getOwnerActivity() != null && closeReceiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }

        // Dismiss after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions from the real dismiss are printed rather than thrown out of the
                    // posted task.
                    CloseDialog.super.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 800);
    }
}
