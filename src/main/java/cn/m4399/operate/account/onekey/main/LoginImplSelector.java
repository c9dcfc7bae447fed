/*
 * Picks the carrier-specific Operator for the current mobile network code, initializes it through
 * preLogin and reports the outcome to an ImplResultCallback. The chosen Operator is cached in
 * currentLoginImpl and reused without another preLogin when the next selection yields the same
 * operator name. An unmatched carrier or a missing implementation ends with code -10008 and an
 * error event tagged select_p3rd. For an unmatched carrier that event is sent only on a connected
 * mobile network with a non-empty network code.
 */
package cn.m4399.operate.account.onekey.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.AuthCallback;
import cn.m4399.operate.ErrorEventBuilder;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.Operator;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;

/**
 * Selects the login implementation for the current mobile network carrier.
 */
class LoginImplSelector {
    private static final String selectP3rdTag = "select_p3rd";
    /**
     * Last selected Operator, null until a selection builds one and reset to null for MNC.Other.
     * It is assigned before preLogin finishes, so it keeps the new operator even when preLogin
     * then fails.
     */
    private Operator currentLoginImpl;

    LoginImplSelector() {
    }

    /**
     * Looks only at the mobile data network, not Wi-Fi, and returns false when the device reports
     * no mobile network info.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return networkInfo != null && networkInfo.isConnected();
    }

    private void reportSelectResult(AlResult<?> result) {
        JSONObject json = new ErrorEventBuilder()
                .setAction(selectP3rdTag)
                .setResult(result)
                .build();
        EventReporter.report(json);
    }

    /**
     * Selects and initializes a login implementation for the current carrier.
     *
     * @param clientConfig Client configuration.
     * @param callback     Callback for init.
     */
    void selectLoginImpl(ClientConfig clientConfig, final LoginImplSelector.ImplResultCallback callback) {
        MNC mnc = MNC.current();
        Logger2.debugFormat("****** x.0 Init LoginImpl, %s ----> %s",
                currentLoginImpl == null ? MNC.Other : currentLoginImpl.getOperatorName(),
                mnc.name());
        // MNC.Other means the carrier could not be matched; the cached operator is dropped so a
        // later call cannot reuse it.
        if (mnc == MNC.Other) {
            currentLoginImpl = null;
            String message = ResHelper.getString(ResHelper
                    .getStringId("m4399_login_error_over_limit"));
            callback.onResult(-10008L, message, null);
            // The event is skipped without mobile data or without a network code, so only an
            // unmatched but present code on a connected mobile network is reported.
            if (isNetworkConnected() && !TextUtils.isEmpty(MNC.value())) {
                reportSelectResult(new AlResult<>(-10008, false, message));
            }
        } else {
            // The registered flag comes from the current operator's login status, or from the
            // manager's placeholder status when nothing is cached. Together with the lowercase
            // carrier name, it picks the service type from the config.
            boolean registered = OneKeyLoginManager.getInstance().getLoginStatus().isRegistered();
            String mncName = mnc.name().toLowerCase();
            String serviceType = clientConfig.getServiceType(registered, mncName);
            Logger2.debugFormat(
                    "****** use service serviceType: newPhoneNo-%s, mnName-%s, serviceType-%s",
                    registered,
                    mnc.name(), serviceType);
            Operator impl = mnc.loginImpl(serviceType,
                    MNC.MajorTypes.opt(mncName, "unknown"));
            if (impl == null) {
                String message = ResHelper.getString(ResHelper
                        .getStringId("m4399_login_error_over_limit"));
                callback.onResult(-10008L, message, null);
                reportSelectResult(new AlResult<>(-10008, false, message));
            } else if (currentLoginImpl != null && currentLoginImpl.getOperatorName().equals(
                    impl.getOperatorName())) {
                Logger2.debugValue("****** x.1 Use current LoginImpl ");
                callback.onResult(0L, "", currentLoginImpl);
            } else {
                currentLoginImpl = impl;
                // A different operator is initialized asynchronously. Code 0 hands back the new
                // operator; any other code hands back null, while currentLoginImpl still holds
                // that operator.
                impl.preLogin(clientConfig, new AuthCallback() {
                    public void onResult(long code, String msg) {
                        Logger2.debugFormat("****** x.1 Init LoginImpl: %s, %s", code, msg);
                        Logger2.infoFormat("====== x.1 Init LoginImpl: %s, %s", code, msg);
                        if (code == 0L) {
                            callback.onResult(code, msg, currentLoginImpl);
                        } else {
                            callback.onResult(code, msg, null);
                        }

                    }
                });
            }
        }

    }

    Operator getCurrentLoginImpl() {
        return this.currentLoginImpl;
    }

    /**
     * Called with code 0 and an operator on success, or with a non-zero code and a null operator
     * otherwise.
     */
    interface ImplResultCallback {
        void onResult(long code, String message, Operator operator);
    }
}
