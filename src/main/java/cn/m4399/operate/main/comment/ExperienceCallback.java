/*
 * Final step of the automatic flow. It does nothing if the user is no longer valid, the request
 * failed, or either daily limit is reached. Otherwise it records the entity on the manager and
 * starts the timer, unless a manual dialog has already been shown.
 */
package cn.m4399.operate.main.comment;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;

class ExperienceCallback implements ResultCallback4<CommentEntity> {
    final CheckCallback checkCallback;

    ExperienceCallback(CheckCallback checkCallback) {
        this.checkCallback = checkCallback;
    }

    @Override
    public void onResult(AlResult<CommentEntity> result) {
        if (!SdkFacade.getInstance().getUser().isValid()) {
            return;
        }

        if (result.success()) {
            CommentEntity entity = result.data();
            if (checkCallback.manager.isPromptLimitReached(entity)) {
                return;
            }
            if (checkCallback.manager.isExperienceLimitReached(entity)) {
                return;
            }
            // The entity is stored even when shown is true, so promptIfNeeded can start the timer
            // for it later.
            checkCallback.manager.entity = entity;
            if (!checkCallback.manager.shown) {
                checkCallback.manager.startTimer(entity);
            }
        }
    }
}
