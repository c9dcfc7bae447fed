/*
 * Hosts the recharge screen. It applies the configured orientation when a config exists and marks
 * the shared result as OK. When the activity is destroyed it cancels the recharge, at most once
 * per instance.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.AppContext2;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * The activity hosts the recharge of platform.
 */
public class RechargeActivity extends AbsActivity {
    private boolean released;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The orientation is applied before super.onCreate, and the step is skipped when
        // OperateCenter has no config.
        if (OperateCenter.getInstance().getConfig() != null) {
            setRequestedOrientation(
                    OperateCenter.getInstance().getConfig().getOrientation());
        }

        super.onCreate(savedInstanceState);

        // Starting at RESULT_OK is what ChannelFragment.interceptBackPress checks before it offers
        // the retain dialog on the first level.
        AppContext2.getInstance().getResult().setResultCode(Activity.RESULT_OK);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseSdk();
    }

    private void releaseSdk() {
        // The released flag keeps cancelRecharge from running a second time if releaseSdk is
        // reached again.
        if (!released) {
            AppContext2.getInstance().cancelRecharge();
            released = true;
        }
    }
}
