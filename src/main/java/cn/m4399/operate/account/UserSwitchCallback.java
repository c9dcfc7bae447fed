package cn.m4399.operate.account;

import cn.m4399.operate.NoticeChecker;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

/**
 * Last step of a login. Init is finished before the result is delivered, so the caller sees the
 * new user. The refresh, greeting and notice follow.
 */
class UserSwitchCallback implements ResultCallback4<Void> {
    final PhoneBindCallback phoneBind;

    UserSwitchCallback(PhoneBindCallback phoneBind) {
        this.phoneBind = phoneBind;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (!result.success()) {
            return;
        }
        UserModel userModel = SdkFacade.getInstance().getUser();
        SdkInitializer.finishInit(userModel.isValid(), userModel.toUser());
        // Notify the listener for these login types; 22 marks an account switch.
        if (phoneBind.manager.loginType == 24
                || phoneBind.manager.loginType == 22
                || phoneBind.manager.loginType == 21
                || phoneBind.manager.loginType == 23
                || phoneBind.manager.loginType == 25) {
            // Ends the session of the user switched away from, removes any cached cloud extension
            // and keeps auto-login.
            AccountUtils.persistAccount(phoneBind.manager.previousUser, false);
            OperateCenter.OnInitGlobalListener listener =
                    OperateCenter.getInstance().getOnInitGlobalListener();
            if (listener != null) {
                boolean changeUser = phoneBind.manager.loginType == 22;
                listener.onSwitchUserAccountFinished(changeUser, userModel.toUser());
            }
        }

        SdkFacade.getInstance().getFabController().refreshPopup(false);
        // Delivers the result stored in onOauthSuccess. On the game center paths it may still be
        // from an earlier flow.
        phoneBind.manager.deliverResult(phoneBind.manager.loginResult);
        // Display personalized logged-in information.
        phoneBind.manager.showGreeting(userModel);
        NoticeChecker.getInstance().showNotice();
        // The login is over: the comment prompt's check, once per login.
        SdkFacade.getInstance().commentHolder.checkAndShow();
    }
}
