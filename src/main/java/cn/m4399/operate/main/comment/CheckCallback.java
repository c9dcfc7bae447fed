/*
 * Handles the result of the automatic state check: when the check does not succeed, it asks
 * CommentManager for an experience comment entity ("2") and passes it on to ExperienceCallback.
 */
package cn.m4399.operate.main.comment;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

class CheckCallback implements ResultCallback4<Void> {
    final CommentManager manager;

    CheckCallback(CommentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (!result.success()) {
            manager.requestComment("2", new ExperienceCallback(this));
        }
    }
}
