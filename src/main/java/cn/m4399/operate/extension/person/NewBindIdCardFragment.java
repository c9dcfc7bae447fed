/*
 * Shows the identity binding page inside an OperateActivity container, styled as a translucent
 * floating window. launch stores the caller's callback in a static field and starts the container.
 * onViewCreated checks the oauth session, registers AppBridge and a close receiver, and sizes the
 * window based on whether the floating button is enabled. The page marks success through send, and
 * onDestroy then refreshes the user and reports OK through the stored callback. Transition
 * animations are suppressed on both entry and finish.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import cn.m4399.operate.AnimUtils;
import cn.m4399.operate.OauthLogin;
import cn.m4399.operate.PopupConfigResponse;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.CornerLinearLayout;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.HtmlFragment;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class NewBindIdCardFragment extends HtmlFragment {

    /**
     * Shared across instances. launch sets it, and it is cleared after OK is delivered.
     */
    private static ResultCallback4<Void> callback;
    private boolean verified;
    /**
     * The close receiver registered in onViewCreated and removed in onDestroy.
     */
    private BroadcastReceiver receiver;

    public static void launch(Activity activity, String layout, String type,
                              ResultCallback4<Void> cb) {
        callback = cb;
        // The layout argument becomes the entry URL and type becomes the title. The page uses
        // navigation mode 0 and the vice dialog theme.
        HtmlFragment.newBuilder()
                .setFragmentClass(NewBindIdCardFragment.class)
                .setEntryUrl(layout)
                .setNavigation(0)
                .setTitle(type)
                .startInContainer(activity, ResHelper.getStyleId("m4399.Operate.ViceDialog.Theme"),
                        OperateActivity.class);
    }

    private void submitBind() {
        // Refreshes the user. On success it starts the anti-fraud check and reports OK without
        // waiting for it; on failure it shows a toast and keeps the callback.
        SdkFacade.getInstance().refreshUser(new ResultCallback4<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (result.success()) {
                    SdkFacade.getInstance().getAntiFraud().checkAndShow(result.data(), false, true,
                            new ResultCallback4<PopupConfigResponse>() {
                                @Override
                                public void onResult(AlResult<PopupConfigResponse> result) {
                                    // An auth failure only shows a toast. Otherwise a login-ok
                                    // result clears the session, and the check is stopped.
                                    if (AccountResultChecks.isAuthFailed(result)) {
                                        ToastUtils.show(result.message());
                                    } else {
                                        if (AccountResultChecks.isLoginOk(result)) {
                                            AccountResultChecks.clearSession();
                                        }
                                        SdkFacade.getInstance().getAntiFraud().stop();
                                    }
                                }
                            });
                    if (callback != null) {
                        callback.onResult(AlResult.OK);
                        callback = null;
                    }
                } else {
                    ToastUtils.show(result.message());
                }
            }
        });
    }

    // Converts the activity to translucent through reflection on Android 8.0
    private void makeTranslucent(Activity activity) {
        // Only Android 8.0 takes this path; every other API level returns at once.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }
        try {
            // Clears the window and decor backgrounds so that what is behind the activity can show
            // through.
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            activity.getWindow().getDecorView().setBackground(null);

            // Reads the activity's private options by reflection for the convert call below.
            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object options = getActivityOptions.invoke(activity);

            Class<?> translucentConversionListenerClazz = null;
            Class[] classes = Activity.class.getDeclaredClasses();
            // Picks the nested class whose simple name contains TranslucentConversionListener. If
            // more than one matches, the last match wins.
            for (Class clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method convertToTranslucent = Activity.class.getDeclaredMethod("convertToTranslucent",
                    translucentConversionListenerClazz, ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            // Converts with no listener. Any reflection failure is caught, printed and ignored.
            convertToTranslucent.invoke(activity, null, options);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int layoutId() {
        return ResHelper.getLayoutId("m4399_ope_uc_new_bind_id_layout");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // No animation
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }
        makeTranslucent(getActivity());
        OauthLogin.requestOauth(new ResultCallback4<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                OauthModel model = result.data();
                // An invalid user closes the page. Codes 606 to 609 take the quit path, and other
                // codes show a toast.
                if (model == null || !model.userValid()) {
                    close();
                    if (result.code() == 606 || result.code() == 607 || result.code() == 608 ||
                            result.code() == 609) {
                        AccountManager.handleQuitError(SdkFacade.getInstance().getActivity(),
                                result.code(), result.message());
                    } else {
                        ToastUtils.show(result.message());
                    }
                }
            }
        });
        // The bridge is registered before the superclass's onViewCreated runs.
        webView.addJsInterface(this, "AppBridge");

        super.onViewCreated(view, savedInstanceState);

        // Registers a close receiver under the vice tag and keeps the returned receiver so
        // onDestroy can unregister it.
        receiver = DialogWindowHelper.registerCloseReceiver(getActivity(), null, "vice");

        // Without the floating button, both close icons are hidden, corner clipping is turned off,
        // and the window attributes get width and height -1 (MATCH_PARENT). With the floating
        // button, the helper lays the window out instead.
        if (!SdkFacade.getInstance().getFabController().isEnabled()) {
            findView(ResHelper.getViewId("m4399_ope_id_iv_close")).setVisibility(View.GONE);
            findView(ResHelper.getViewId("m4399_ope_id_iv_placeholder_close")).setVisibility(View.GONE);
            ((CornerLinearLayout) findView(
                    ResHelper.getViewId("m4399_ope_id_cl_placeholder_container")))
                    .setClipDisabled(true);
            ((CornerLinearLayout) findView(ResHelper.getViewId("m4399_ope_id_cl_container")))
                    .setClipDisabled(true);
            if (getActivity() != null) {
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.width = -1;
                params.height = -1;
            }
        } else {
            DialogWindowHelper.layoutActivityWindow(getActivity());
        }
        // Starts the loading spinner animation tinted with the named color resource.
        AnimUtils.startProgressAnim((ImageView) findView(ResHelper.getViewId("m4399_id_iv_cpb")),
                ResHelper.getColor(ResHelper.getColorId("m4399_ope_color_c6c6c6")),
                1);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // When the page load callback fires, the window gets flags 65792 with the same value as
        // the mask, so only those bits change.
        setLoadCallback(new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (getActivity() != null) {
                    getActivity().getWindow()
                            .setFlags(65792, 65792);
                }
            }
        });
    }

    @JavascriptInterface
    @Keep
    public void send(String rawJson) {
        try {
            // Uses the same message format as the other bind page. The three event names only mark
            // success, while params.ok of "1" marks success and closes the page.
            JSONObject obj = new JSONObject(rawJson);
            JSONObject params = obj.optJSONObject("params");
            String name = obj.optString("name", "");

            if ("sec:abroad/realname/success".equals(name) || "sec:guardian/updated".equals(name)
                    || "sec:realname/updated".equals(name)) {
                verified = true;
            } else if (params != null && "1".equals(params.optString("ok"))) {
                verified = true;
                close();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Only a verified page submits. An unverified close leaves the stored callback uncalled.
        if (verified) {
            submitBind();
        }

        super.onDestroy();

        // Removes the receiver registered in onViewCreated, after the superclass destroy has run.
        DialogWindowHelper.unregisterCloseReceiver(getActivity(), receiver);
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // No animation
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }
    }
}
