/*
 * Timer task for the delayed comment prompt, built by CommentManager.startTimer with entity.cycle
 * as its condition time. Once the used time reaches that condition, it stops the timer, runs one
 * more state check that may open the dialog, and clears the manager's entity.
 */
package cn.m4399.operate.main.comment;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.TimeMachine;

class CommentTimerTask extends TimeMachine.AbsoluteConditionTask {
    final CommentEntity entity;
    final CommentManager manager;

    CommentTimerTask(CommentManager manager, long totalTicks, CommentEntity entity) {
        super(totalTicks);
        this.manager = manager;
        this.entity = entity;
    }

    @Override
    public void onTick(boolean isAccessTimeValid, long systemTick, long timeUsed, long total) {
        if (!SdkFacade.getInstance().getUser().isValid()) {
            manager.release();
        }
        if (timeUsed >= conditionTime) {
            // Stop the timer.
            manager.release();
            manager.checkState(new CommentDialogCallback(this));
            // CommentDialogCallback reads this task's own entity, so clearing the manager's copy
            // does not affect the dialog.
            manager.entity = null;
        }
    }
}
