/*
 * Receives the state check that runs when the comment timer fires. If that check does not succeed,
 * it opens a CommentDialog over the SDK's current activity with the timer task's own entity.
 */
package cn.m4399.operate.main.comment;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;

class CommentDialogCallback implements ResultCallback4<Void> {
    final CommentTimerTask timerTask;

    CommentDialogCallback(CommentTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (!result.success()) {
            new CommentDialog(SdkFacade.getInstance().getActivity(), timerTask.entity).show();
        }
    }
}
