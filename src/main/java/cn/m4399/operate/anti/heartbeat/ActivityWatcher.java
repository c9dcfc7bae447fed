/*
 * Lifecycle observer that HeartbeatManager registers on the application. It records the class name
 * of each paused activity in the manager's lastActivity. When the game activity starts again after
 * being the last one paused, it asks AntiBypass for a verdict through ReloginCallback, which may
 * resend the heartbeat. That happens only with a valid user, no pop-up handled and no retry dialog
 * showing. When the game activity is destroyed, it unregisters the callback the manager stored.
 */
package cn.m4399.operate.anti.heartbeat;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.ActivityLifecycleAdapter;
import cn.m4399.operate.AntiBypass;
import cn.m4399.operate.PopupConfigResponse;
import cn.m4399.operate.ResultCallback4;

class ActivityWatcher extends ActivityLifecycleAdapter {

    final HeartbeatManager owner;
    final ResultCallback4<PopupConfigResponse> listener;

    ActivityWatcher(HeartbeatManager owner, ResultCallback4<PopupConfigResponse> listener) {
        this.owner = owner;
        this.listener = listener;
    }

    // 检查是否需要重新登录
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        super.onActivityStarted(activity);

        String nowActivityName = activity.getClass().getName();
        // The game activity is fetched from the provider on each call, so the comparison follows
        // whichever activity the provider holds now.
        String gameActivityName = owner.getProvider().getActivity().getClass().getName();
        // The first two tests pass only when the started activity is the game activity and was
        // also the last one paused, as when the game comes back from the background. If another
        // activity of a different class paused in between, the check is skipped.
        if (!nowActivityName.equals(gameActivityName)
            || !nowActivityName.equals(owner.lastActivity)
            // 登录才检查重登录
            || !owner.getProvider().getUser().isValid()
            // 已经有弹窗在展示，不再检查重登录
            || owner.handled
            || owner.dialogShowing) {
            return;
        }

        AntiBypass.check(new ReloginCallback(this));
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        super.onActivityPaused(activity);
        // Pausing always runs before the next start, so the name stored here is what
        // onActivityStarted compares against.
        owner.lastActivity = activity.getClass().getName();
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        super.onActivityDestroyed(activity);
        String nowActivityName = activity.getClass().getName();
        String gameActivityName = owner.getProvider().getActivity().getClass().getName();
        if (nowActivityName.equals(gameActivityName)) {
            activity.getApplication()
                .unregisterActivityLifecycleCallbacks(owner.lifecycleCallback);
        }
    }
}
