/*
 * Shows a server-supplied agreement and turns the user's button press into a ResultCallback4<Void>
 * result for the login flow. Construction sets key_need_agree in Prefs. handleAction maps each
 * button's func string to a callback result, and on agreement it stores the protocol, clears that
 * flag, stops the SDK facade and reports the agreement. Link taps in the three text views come
 * back through onResult and are routed by ActionRouter.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.component.ActionRouter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.MaxHeightScrollView;

class AgreementDialog extends ActionDialog implements ResultCallback4<String> {

    /**
     * Parsed response; initViews reads its title, content and read texts.
     */
    private final AgreementInfo info;

    AgreementDialog(Activity activity, AgreementInfo info, final ResultCallback4<Void> callback) {
        super(activity, buildParams(activity, info, callback));
        setOwnerActivity(activity);
        this.info = info;

        // Set on every construction, so the flag stays true until an ok press with cached account
        // config clears it.
        Prefs.putBoolean("key_need_agree", true);
    }

    private static AbsDialog.DialogParams buildParams(final Activity activity, final AgreementInfo info, final ResultCallback4<Void> callback) {
        // Button labels are parsed as HTML, or are null when the server gave no name. The cancel
        // entry fills the positive slot and the ok entry the negative slot; the action comes from
        // each entry's func string, not from the slot.
        return new AbsDialog.DialogParams().layout(ResHelper.getLayoutId("m4399_ope_account_agreement_dialog"))
                .width(ResHelper.getDimenId("m4399_dialog_width_medium"))
                .positiveButton(TextUtils.isEmpty(info.cancelButtonName) ? null : Html.fromHtml(info.cancelButtonName), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleAction(dialog, info.cancelButtonFunc, callback);
                    }
                })
                .negativeButton(TextUtils.isEmpty(info.okButtonName) ? null : Html.fromHtml(info.okButtonName), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleAction(dialog, info.okButtonFunc, callback);
                    }
                });
    }

    private static void handleAction(DialogInterface dialog, String action, ResultCallback4<Void> callback) {
        ProviderConfig config = SdkFacade.getInstance().getCachedData();

        // An action other than cancel, ok or kill_process matches no case, so the dialog stays
        // open and the callback is never called.
        switch (action) {
            case "cancel":
                // Cancel agreement
                dialog.dismiss();
                // Code 1 with failure is reported by the Post callbacks as an ordinary login
                // error.
                callback.onResult(new AlResult<Void>(1, false, ResHelper.getStringId("m4399_ope_account_login_disagreement")));
                if (config != null && config.accountConfig != null) { // Remember the agreement protocol
                    Prefs.putString("key_auth_agreement_protocol", config.accountConfig.protocol);
                }
                break;
            case "ok":
                // Check network availability at first.
                if (!PackageChecker.isNetworkAvailable()) {
                    ToastUtils.show(ResHelper.getStringId("m4399_ope_share_pic_down_error"));
                    return;
                }

                // Agree agreement
                dialog.dismiss();
                // Without cached account config nothing is stored or reported, yet the callback
                // below still receives OK.
                if (config != null && config.accountConfig != null) { // Remember the agreement protocol
                    Prefs.putString("key_auth_agreement_protocol", config.accountConfig.protocol);
                    Prefs.putBoolean("key_need_agree", false);

                    SdkFacade.getInstance().stop();

                    ProtocolAgreement.reportAgreement(config.accountConfig.protocol);
                }
                // Continue
                callback.onResult(AlResult.OK);
                break;
            case "kill_process":
                dialog.dismiss();
                // Quit game
                callback.onResult(new AlResult<Void>(5, false, ResHelper.getStringId("m4399_ope_quit_game")));
                break;
        }
    }

    @Override
    protected void initViews() {
        final MaxHeightScrollView readScrollView = (MaxHeightScrollView) findViewById(ResHelper.getViewId("m4399_ope_id_msv_read"));
        // Caps the read area at 70 dp, converted to pixels for the display density; for example,
        // 210 px at density 3.0.
        readScrollView.setMaxHeightIntValue((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                70, ResHelper.getResources().getDisplayMetrics()));

        AlignTextView title = (AlignTextView) findViewById(ResHelper.getViewId("m4399_ope_id_atv_title"));
        AlignTextView content = (AlignTextView) findViewById(ResHelper.getViewId("m4399_ope_id_atv_content"));
        AlignTextView tips = (AlignTextView) findViewById(ResHelper.getViewId("m4399_ope_id_atv_read"));

        title.bindContent(info.title, ResHelper.getColorId("m4399_ope_color_333333"), 4.5F, 16);
        content.bindContent(info.content, ResHelper.getColorId("m4399_ope_color_333333"), 4.0F, 14);
        tips.bindContent(info.read, ResHelper.getColorId("m4399_ope_color_666666"), 4.0F, 10);

        // Link taps in any of the three views arrive at onResult below.
        title.setOnALabelClick(this);
        content.setOnALabelClick(this);
        tips.setOnALabelClick(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Hide the placeholder and show it again after a short delay
        final View placeholder = findViewById(ResHelper.getViewId("m4399_ope_id_agreement_placeholder"));
        placeholder.setVisibility(View.GONE);
        // This runs on every focus change, gained or lost, so the placeholder is hidden for 500 ms
        // each time.
        placeholder.postDelayed(new Runnable() {
            @Override
            public void run() {
                placeholder.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    @Override
    public void onResult(AlResult<String> dataResult) {
        // The result's data is the tapped link. It is routed with the owner activity set in the
        // constructor and with this dialog.
        ActionRouter.routeUrl(getOwnerActivity(), this, dataResult.data());
    }
}
