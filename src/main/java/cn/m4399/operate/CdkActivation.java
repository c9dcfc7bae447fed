/*
 * start shows the key dialog. Its OK button validates the key locally and then has check post it.
 * An allowed reply dismisses the dialog and reports success; any other reply shows a toast and
 * keeps the dialog up for another try. The close button reports refusal. After cancel, finish
 * reports nothing more, and setCallback can swap the recipient at any time.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.regex.Pattern;

/**
 * The activation gate when the server's activation check is off: the player enters a CD key, and
 * the gate passes only when the server accepts it. Closing the dialog refuses.
 */
public class CdkActivation implements ActivationGate {
    /**
     * matches() requires the whole text to fit, so "ABCD1234" passes while "ABCD-1234" or a
     * 7-character key fails.
     */
    private static final Pattern CDK_PATTERN = Pattern.compile("[0-9A-Za-z]{8,32}");

    private ResultCallback4<Void> callback;
    final Activity activity;
    /**
     * Once cancel sets this, nothing resets it, so this gate instance never calls back again.
     */
    private boolean cancelled;
    private AbsDialog cdkDialog;

    CdkActivation(@NonNull Activity activity, @NonNull ResultCallback4<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * A CD key is 8 to 32 letters and digits.
     */
    public static boolean isValidCdk(String text) {
        return text != null && CDK_PATTERN.matcher(text).matches();
    }

    private void finish(boolean result) {
        if (cancelled)
            return;

        callback.onResult(result ? AlResult.OK : AlResult.BAD);
    }

    /**
     * Sends the key with the player's state to the activation check; a refusal shows its message
     * and keeps the dialog up.
     */
    final void check(String cdk) {
        ChainedMap body = SdkFacade.getInstance().getCommonParams();
        // State and cdk are added to the map returned by getCommonParams.
        body.put("state", SdkFacade.getInstance().getUser().state);
        body.put("cdk", cdk);

        HttpRequestBuilder.post()
                .setUrl("https://api.sdk.example/openapiv2/dujia-check.html")
                .addBodyParams(body)
                .executeAsync(ActivationFlow.ActivationConfig.class,
                        new ResultCallback4<ActivationFlow.ActivationConfig>() {
                            @Override
                            public void onResult(AlResult<ActivationFlow.ActivationConfig> result) {
                                // A failed request toasts result.message(), while a refused key
                                // toasts the server's content; in both cases no result is
                                // reported.
                                if (result.success() && result.data().isAllowed()) {
                                    // Dismissed before finish, so the dialog is gone when the
                                    // callback runs.
                                    cdkDialog.dismiss();
                                    finish(true);
                                } else {
                                    ToastUtils.show(result.success() ? result.data().getContent() : result.message());
                                }
                            }
                        });
    }

    @Override
    public void start() {
        // A second start while the dialog is showing does nothing; after a dismiss, start builds a
        // fresh dialog.
        if (cdkDialog != null && cdkDialog.isShowing())
            return;

        AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ea_activation_cdk_dialog"))
                .width(ResHelper.getDimenId("m4399_dialog_width_304"))
                .cancelable(false);
        cdkDialog = new CdkDialog(this, activity, params);
        cdkDialog.show();
    }

    @Override
    public void cancel() {
        if (cdkDialog != null) {
            cdkDialog.dismiss();
            cdkDialog = null;
        }

        // A reply still in flight can then reach finish, but it reports nothing.
        cancelled = true;
    }

    @Override
    public void setCallback(ResultCallback4<Void> callback) {
        this.callback = callback;
    }

    static class CdkDialog extends AbsDialog {
        final CdkActivation gate;

        CdkDialog(CdkActivation gate, Activity activity, DialogParams params) {
            super(activity, params);
            this.gate = gate;
        }

        @Override
        protected void initViews() {
            final TextView input = (TextView) findViewById(ResHelper.getViewId("m4399_ea_id_cdk_input"));
            setOnClick(ResHelper.getViewId("m4399_ope_id_btn_ok"), v -> {
                // The key is trimmed before validation, so surrounding spaces are dropped; an
                // invalid key only shows a toast and sends no request.
                String cdk = input.getText().toString().trim();
                if (isValidCdk(cdk)) {
                    gate.check(cdk);
                } else {
                    ToastUtils.show(ResHelper.getStringId("m4399_ea_activation_cdk_invalid"));
                }
            });
            setOnClick(ResHelper.getViewId("m4399_ope_id_ib_close"), v -> {
                // Reports refusal after dismissing; finish stays silent if the gate was already
                // cancelled.
                dismiss();
                gate.finish(false);
            });
        }
    }
}
