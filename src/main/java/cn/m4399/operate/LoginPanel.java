package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

/**
 * The exclusive facade's login panel: the SDK's login, one at a time.
 */
public class LoginPanel {
    /**
     * The screen the login showing was opened on, null while none shows.
     */
    private Activity activity;

    private LoginPanel() {
    }

    @NonNull
    public static LoginPanel getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void show(@NonNull Activity activity, @NonNull String mediaId) {
        login(activity, null);
    }

    /**
     * Opens the login on the SDK's current screen; the listener hears how it ended.
     */
    public void start(@NonNull String ext1, @NonNull String ext2, @Nullable OpeResultListener listener) {
        login(SdkFacade.getInstance().getActivity(), listener);
    }

    public boolean isShown() {
        return activity != null;
    }

    public boolean isTopmost() {
        return activity != null && activity == SdkFacade.getInstance().getActivity();
    }

    private void login(Activity activity, @Nullable final OpeResultListener listener) {
        this.activity = activity;
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, new ResultCallback4<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                LoginPanel.this.activity = null;
                if (listener != null) {
                    listener.onResult(result.success() ? OperateCode.LOGIN_SUCCESS
                            : OperateCode.LOGIN_FAILED_ERROR_UNKNOWN, result.message());
                }
            }
        });
    }

    static class InstanceHolder {
        private static final LoginPanel INSTANCE = new LoginPanel();
    }
}
