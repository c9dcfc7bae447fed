/*
 * Receives the AntiBypass verdict for ActivityWatcher. On false it resends the current user's
 * heartbeat with the token, in loginAgain mode, reporting to the watcher's listener.
 */
package cn.m4399.operate.anti.heartbeat;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

class ReloginCallback implements ResultCallback4<Boolean> {

    final ActivityWatcher owner;

    ReloginCallback(ActivityWatcher owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(AlResult<Boolean> result) {
        if (!result.data()) {
            // loginWithFlags maps the second true to loginAgain, so a failure here opens the retry
            // dialog right away.
            owner.owner.loginWithFlags(owner.owner.getProvider().getUser(), true, true,
                owner.listener);
        }
    }
}
