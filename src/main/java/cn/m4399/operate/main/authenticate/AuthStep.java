/*
 * Turns an authentication link into a runnable step and runs it. createStep picks a phone step or
 * an ID card step from the link type, and returns null for any other type. The phone step opens
 * PhoneBindDialog, which reports its own result when dismissed. The ID card step opens
 * BindIdCardFragment and then maps the player's validateState to a result code. Each step keeps a
 * started flag so a second start while one is open is ignored; the phone dialog's dismiss or the
 * ID card callback clears it.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.support.annotation.Nullable;

import cn.m4399.operate.Logger2;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

public class AuthStep {

    private static final String PHONE_TYPE = "phone",
            IDCARD_TYPE = "idcard";

    /**
     * url 类型不支持时返回 null。
     */
    @Nullable
    static Step createStep(AuthConfig.AuthLink link) {
        // The type must match exactly. A null return is turned into result 57 by AuthDialog.
        switch (link.type) {
            case PHONE_TYPE:
                return new StPhone();
            case IDCARD_TYPE:
                return new IdCardStep();
        }
        return null;
    }

    interface Step {
        void start(Activity context, String url, OpeResultListener listener);
    }

    /**
     * 启动手机验证的逻辑
     */
    static class StPhone implements Step {
        /**
         * Package-private so that PhoneBindDialog.dismiss can clear it.
         */
        boolean started;

        @Override
        public void start(Activity context, String url, OpeResultListener listener) {
            // 打开手机验证弹框，弹框关闭时通过 OpeResultListener 回调结果。
            if (started) {
                Logger2.errorValue("///===///=== StIdCard already start, ignore this time...");
                return;
            }
            started = true;
            // The dialog receives this step so it can reset started, and the listener so the
            // result reaches the caller on dismiss.
            new PhoneBindDialog(this, context, url, 2,
                    new AbsDialog.DialogParams(), listener).show();
        }
    }

    /**
     * 启动实名验证的逻辑
     */
    static class IdCardStep implements Step {
        private boolean started;

        @Override
        public void start(Activity context, String url, final OpeResultListener listener) {
            // 该帐号的实名认证已成功
            if (SdkFacade.getInstance().getUser().validateState == 1) {
                listener.onResult(50,
                        ResHelper.getString(ResHelper.getStringId("m4399_ope_auth_logic_passed")));
                return;
            }

            // Cleared only in onResult. If the fragment never calls back, every later start is
            // ignored.
            if (started) {
                Logger2.errorValue("///===///=== StIdCard already start, ignore this time...");
                return;
            }
            started = true;
            String tag = ResHelper.getString(ResHelper.getStringId("m4399_ope_auth_real_name_title"));

            BindIdCardFragment.showWithFlag(context, true,
                    OperateCenter.getInstance().getConfig().getOrientation(), tag, url, false, new ResultCallback4<Void>() {

                        // 实名认证弹框结束后的结果码和提示
                        private int resultCode = 51;
                        private String resultMessage = "";

                        /*
                         * 根据用户的实名状态更新结果码和提示。
                         */
                        private void updateAuthState() {
                            int authState = SdkFacade.getInstance().getUser().validateState;
                            Logger2.debugFormat("***///=== map real name state: %d", authState);
                            int msgRes;
                            // validateState 1 gives 50 (passed) and 0 gives 51 (rejected). 2 gives
                            // 57 with the rejected text, and any other value, such as 3, gives 54
                            // with the auditing text.
                            if (authState == 1) {
                                resultCode = 50;
                                msgRes = ResHelper.getStringId("m4399_ope_auth_logic_passed");
                            } else if (authState == 0) {
                                resultCode = 51;
                                msgRes = ResHelper.getStringId("m4399_ope_auth_logic_rejected");
                            } else if (authState == 2) {
                                resultCode = 57;
                                msgRes = ResHelper.getStringId("m4399_ope_auth_logic_rejected");
                            } else {
                                resultCode = 54;
                                msgRes = ResHelper.getStringId("m4399_ope_auth_logic_auditing");
                            }
                            resultMessage = ResHelper.getString(msgRes);
                        }

                        @Override
                        public void onResult(AlResult<Void> action) {
                            Logger2.debugFormat("///===/// Authentication after real name: %s", action);
                            if (action.success()) {
                                updateAuthState();
                                listener.onResult(resultCode, resultMessage);
                            } else {
                                // A network failure passes on the request's own code and message,
                                // and any other failure reports 55.
                                if (action.isNetworkError()) {
                                    listener.onResult(action.code(), action.message());
                                } else {
                                    listener.onResult(55,
                                            ResHelper.getString(ResHelper.getStringId("m4399_ope_auth_logic_cancel")));
                                }
                            }
                            // Cleared only after the listener returns, so a start made from inside
                            // that listener is still refused.
                            started = false;
                        }
                    });
        }

    }
}
