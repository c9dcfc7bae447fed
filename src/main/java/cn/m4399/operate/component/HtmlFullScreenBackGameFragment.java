/*
 * Hosts an HTML fragment that adapts its activity for display cutouts and finishes that activity
 * when a close broadcast arrives. initViews sets NotchCompat's forced mode from isFullscreen,
 * adjusts the activity and registers the receiver on it. onDestroy unregisters the receiver and
 * sets the forced mode back to false before the parent's teardown.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.CloseCenterHelper;
import cn.m4399.operate.support.app.HtmlFragment;

public class HtmlFullScreenBackGameFragment extends HtmlFragment {

    /**
     * Non-null only from registration in initViews until onDestroy. The null check there avoids
     * unregistering twice, or unregistering when no activity was available at init.
     */
    private BroadcastReceiver receiver;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NotchCompat.applyToActivity(getActivity());
    }

    @Override
    protected void initViews() {
        super.initViews();

        NotchCompat.setForceCompat(isFullscreen());
        NotchCompat.adjustActivity(getActivity());
        if (getActivity() != null) {
            registerReceiver(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null && receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
        NotchCompat.setForceCompat(false);
        super.onDestroy();
    }

    /**
     * Subclasses may override this. false here means NotchCompat's forced mode stays off for this
     * screen.
     */
    protected boolean isFullscreen() {
        return false;
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        // Adjusts the activity again after every orientation change, whatever isFullscreen
        // returns.
        NotchCompat.adjustActivity(getActivity());
    }

    private void registerReceiver(Activity activity) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Any error from finishing is printed and swallowed, so it cannot escape
                // onReceive.
                try {
                    finishActivity();

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        activity.registerReceiver(receiver, CloseCenterHelper.closeActionFilter());
    }
}
