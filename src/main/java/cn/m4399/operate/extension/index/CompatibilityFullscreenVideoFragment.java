/*
 * Hosts a FullscreenVideoDialog inside a fragment. checkEnvironment reads the video URL from the
 * arguments and refuses to run without arguments. initViews creates and shows the dialog.
 * Dismissing the dialog also finishes the hosting activity and sends a local broadcast asking
 * video players to recover their state. Fragment pause and resume are forwarded to the dialog.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.component.FullscreenVideoDialog;
import cn.m4399.operate.support.app.AbsFragment;

public class CompatibilityFullscreenVideoFragment extends AbsFragment {
    public static final String VIDEO_URL_KEY = "VIDEO_URL";

    private FullscreenVideoDialog videoDialog;
    private String videoUrl;

    @Override
    protected int layoutId() {
        return ResHelper.getLayoutId("m4399_ope_fullscreen_video_fragment");
    }

    @Override
    protected boolean checkEnvironment() {
        Bundle args = getArguments();
        if (args != null) {
            // A missing key yields an empty URL instead of null.
            videoUrl = args.getString(VIDEO_URL_KEY, "");
            return true;
        }

        return false;
    }

    @Override
    protected void initViews() {
        final Context context = getContext();
        if (context != null) {
            videoDialog = new FullscreenVideoDialog(context, videoUrl) {
                @Override
                public void dismiss() {
                    super.dismiss();
                    finishActivity();
                    // A local broadcast reaches only receivers registered with
                    // LocalBroadcastManager in this app's process.
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(new Intent("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE"));
                }
            };
        }
        videoDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog exists only after initViews had a context, hence the null checks.
        if (videoDialog != null) {
            videoDialog.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoDialog != null) {
            videoDialog.resume();
        }
    }
}
