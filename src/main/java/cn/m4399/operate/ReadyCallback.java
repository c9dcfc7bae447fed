/*
 * Receives the white-list query result started by ResultCallback. It dismisses the dialog while
 * its activity is alive, then either opens the channel page or ends the recharge with code 5.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

class ReadyCallback implements ResultCallback4<Boolean> {
    final ResultCallback outer;

    ReadyCallback(ResultCallback outer) {
        this.outer = outer;
    }

    // Callback for queryWhiteList
    @Override
    public void onResult(AlResult<Boolean> alResult) {
        if (PackageChecker.isActivityAlive(outer.activity)) {
            outer.dialog.dismiss();
        }

        if (alResult.success()) {
            // Show recharge ui.
            outer.owner.startChannelPage(outer.activity);
        } else {
            outer.owner.notifyResult(new AlResult<Void>(5, false, alResult.message()));
        }
    }
}
