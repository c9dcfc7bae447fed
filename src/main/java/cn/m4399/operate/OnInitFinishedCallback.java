package cn.m4399.operate;

/**
 * An init listener that only hears the end of init.
 */
abstract class OnInitFinishedCallback implements OperateCenter.OnInitGlobalListener {

    @Override
    public void onUserAccountLogout(boolean isQuit) {
    }

    @Override
    public void onSwitchUserAccountFinished(boolean success, User user) {
    }
}
