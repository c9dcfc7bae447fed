/*
 * Shows a real-name auth dialog built from a PageConfig. The owner sets the close, account and
 * result hooks and then calls show(). onCreate runs on that first show: it records whether a
 * result callback exists, looks up the views, and then bindContent sets texts and visibility while
 * bindActions wires the listeners. The commit button sends the typed name and ID to
 * RealNameAuth.checkRealName. On success it reports to the result callback and shows a toast; on
 * failure it rewrites the warning line. The link and foreign-player entries open full-screen web
 * pages, and label clicks inside the texts go through onResult to ActionRouter.
 */
package cn.m4399.operate.anti.heartbeat;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.LinkConfig;
import cn.m4399.operate.TextWatcherAdapter;
import cn.m4399.operate.aga.anti.view.ConstraintEditText;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.ActionRouter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * The dialog for real-name authentication.
 */
class GuestAuthDialog extends CloseDialog implements View.OnClickListener, ResultCallback4<String> {
    /**
     * Server-supplied page settings, read in onCreate and onClick and never changed in this class.
     */
    private final PageConfig authInfo;
    /**
     * The view fields are filled in onCreate and stay null until the dialog is first shown.
     */
    private TextView commitView;
    private EditText nameEdit;
    private EditText idEdit;
    private AlignTextView warnView;
    private ImageView warnIconView;
    private View.OnClickListener closeClickListener;
    private View.OnClickListener accountClickListener;
    private ResultCallback4<Void> resultCallback;
    /**
     * A snapshot of resultCallback != null taken in onCreate. A callback set after the first show
     * affects neither the choice of account button nor success reporting.
     */
    private boolean hasResultCallback;

    GuestAuthDialog(Activity activity, PageConfig authInfo) {
        // The width resource depends on the orientation in the SDK config, while the layout is
        // always the same.
        super(activity, new AbsDialog.DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ope_auth_dialog"))
                .width(OperateCenter.getInstance().getConfig().isPortrait()
                        ? ResHelper.getDimenId("m4399_ope_aga_guest_auth_w_port")
                        : ResHelper.getDimenId("m4399_ope_aga_guest_auth_w_land")));

        // Lets getOwnerActivity() in onClick and onResult return this activity.
        setOwnerActivity(activity);
        this.authInfo = authInfo;
    }

    private void bindContent(ImageView close, LinearLayout account, TextView accountSwitch, AlignTextView title,
                             AlignTextView warnTip, TextView name, TextView identify, AlignTextView tip, AlignTextView
                                     foreignPlayer, AlignTextView link, AlignTextView destroyAccount) {

        // Bind top content.
        close.setVisibility(TextUtils.isEmpty(authInfo.closeButton.iconUrl) ?
                View.GONE : View.VISIBLE);
        // With a result callback, the pay variant of the switch-account button config is used;
        // otherwise the normal one is used. INVISIBLE, unlike GONE, keeps the button's space in
        // the layout.
        PageConfig.AccountSwitchButton button = hasResultCallback ? authInfo.paySwitchAccountButton : authInfo.switchAccountButton;
        account.setVisibility(button.show ? View.VISIBLE : View.INVISIBLE);
        accountSwitch.setText(button.label);
        title.bindContent(authInfo.title, ResHelper.getColorId("m4399_ope_color_333333"), 3, 15);

        // warn tip.
        warnIconView = findViewById(ResHelper.getViewId("m4399_ope_id_iv_warn_tip"));
        warnView = warnTip;
        warnTip.bindContent(authInfo.errTips, ResHelper.getColorId("m4399_ope_color_ff5b45"), 2, 12);
        warnIconView.setVisibility(authInfo.errTipsIcon == 1 ? View.VISIBLE : View.GONE);
        // The warning row is visible when either the icon or the text is visible, so both must be
        // bound before this line.
        findViewById(ResHelper.getViewId("m4399_ope_id_ll_warn_tip"))
                .setVisibility(warnIconView.getVisibility() == View.VISIBLE
                                || warnTip.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);

        // Bind middle content.
        setTextOrHide(name, authInfo.labelName);
        setTextOrHide(identify, authInfo.labelIdcard);

        ((View) nameEdit).setVisibility(((View) name).getVisibility());
        ((View) idEdit).setVisibility(((View) identify).getVisibility());
        nameEdit.setHint(authInfo.namePlaceholder);
        idEdit.setHint(authInfo.idcardPlaceholder);
        ((ConstraintEditText) nameEdit).setConstraintLength(authInfo.nameLimit);
        ((ConstraintEditText) idEdit).setConstraintLength(authInfo.idcardLimit);

        tip.bindContent(authInfo.tips, ResHelper.getColorId("m4399_ope_color_bbbbbb"), 2, 13);

        // Bind bottom content.
        foreignPlayer.bindContent(authInfo.blankKeyLink.text,
                ResHelper.getColorId("m4399_ope_color_primary"), 2, 13);
        link.bindContent(authInfo.link.text, ResHelper.getColorId("m4399_ope_color_primary"), 2, 13);
        // The divider shows only when both bottom links are visible, while the row that holds them
        // shows when at least one of them is.
        findViewById(ResHelper.getViewId("m4399_ope_id_view_line"))
                .setVisibility(foreignPlayer.getVisibility() == View.VISIBLE
                        && link.getVisibility() == View.VISIBLE ?
                        View.VISIBLE : View.GONE);
        findViewById(ResHelper.getViewId("m4399_ope_id_ll_link"))
                .setVisibility(foreignPlayer.getVisibility() == View.VISIBLE ||
                        link.getVisibility() == View.VISIBLE ?
                        View.VISIBLE : View.GONE);

        // Bind bottom button.
        setTextOrHide(commitView, authInfo.buttons.label);

        // Bind destroy account
        destroyAccount.bindContent(authInfo.lawContent.content,
                ResHelper.getColorId("m4399_ope_color_bbbbbb"), 2, 11);
    }

    /**
     * Hides the view when text is null or empty, and otherwise shows it with that text. It is used
     * for the two labels and for the commit button.
     */
    private void setTextOrHide(TextView commitView, String text) {
        if (TextUtils.isEmpty(text)) {
            commitView.setVisibility(View.GONE);
        } else {
            commitView.setVisibility(View.VISIBLE);
            commitView.setText(text);
        }
    }

    private void bindActions(ImageView close, LinearLayout account, AlignTextView top, AlignTextView warnTip,
                             AlignTextView tip, AlignTextView link, AlignTextView foreignPlayer, AlignTextView
                                     destroyAccount) {
        close.setOnClickListener(closeClickListener);
        account.setOnClickListener(accountClickListener);
        // One watcher is shared by both boxes. After each edit, commit is enabled only when both
        // boxes hold text, so a filled name with an empty ID leaves it disabled.
        TextWatcherAdapter afterTextChangedListener = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                commitView.setEnabled(!TextUtils.isEmpty(nameEdit.getText()) &&
                        !TextUtils.isEmpty(idEdit.getText()));
            }
        };
        nameEdit.addTextChangedListener(afterTextChangedListener);
        idEdit.addTextChangedListener(afterTextChangedListener);
        // Plain clicks on the link, commit and foreign-player views go to onClick, while label
        // clicks inside the texts go to onResult.
        link.setOnClickListener(this);
        commitView.setOnClickListener(this);
        foreignPlayer.setOnClickListener(this);

        top.setOnALabelClick(this);
        warnTip.setOnALabelClick(this);
        tip.setOnALabelClick(this);
        link.setOnALabelClick(this);
        foreignPlayer.setOnALabelClick(this);
        destroyAccount.setOnALabelClick(this);
    }

    /**
     * Reads the window attributes, changes the dim amount and writes them back, since the change
     * takes effect only through setAttributes. Android treats 0 as no dimming and 1 as fully dark.
     */
    private void setDimAmount(float dimAmount) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = dimAmount;
        window.setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCanceledOnTouchOutside(false);

        // Result callback.
        hasResultCallback = null != resultCallback;

        // Bind widget.
        ImageView close = findViewById(ResHelper.getViewId("m4399_ope_id_iv_close"));
        LinearLayout account = findViewById(ResHelper.getViewId("m4399_ope_id_ll_account"));
        TextView accountSwitch = findViewById(ResHelper.getViewId("m4399_ope_id_tv_account"));
        AlignTextView title = findViewById(ResHelper.getViewId("m4399_ope_id_atv_title"));
        AlignTextView warnTip = findViewById(ResHelper.getViewId("m4399_ope_id_atv_warn_tip"));
        TextView name = findViewById(ResHelper.getViewId("m4399_ope_id_tv_name"));
        TextView identify = findViewById(ResHelper.getViewId("m4399_ope_id_tv_identify"));
        AlignTextView tip = findViewById(ResHelper.getViewId("m4399_ope_id_atv_tip"));
        AlignTextView foreignPlayer = findViewById(ResHelper.getViewId("m4399_ope_id_atv_foreign"));
        AlignTextView link = findViewById(ResHelper.getViewId("m4399_ope_id_atv_link"));
        commitView = findViewById(ResHelper.getViewId("m4399_ope_id_tv_commit"));
        nameEdit = findViewById(ResHelper.getViewId("m4399_ope_id_edt_name"));
        idEdit = findViewById(ResHelper.getViewId("m4399_ope_id_edt_identify"));
        AlignTextView destroyAccount = findViewById(ResHelper.getViewId("m4399_ope_id_atv_destroy"));

        // bindContent runs first and fills warnView and warnIconView, which onClick uses later.
        // commitView, nameEdit and idEdit are looked up just above because both methods need them.
        bindContent(close, account, accountSwitch, title, warnTip, name, identify, tip, foreignPlayer, link, destroyAccount);
        bindActions(close, account, title, warnTip, tip, link, foreignPlayer, destroyAccount);

        setDimAmount(authInfo.transparency);

        // Tells the floating-button controller that the ANTI source was dismissed, in the same way
        // AntiTipDialog does.
        SdkFacade.getInstance().getFabController().onSourceDismissed(FabController.ShowSource.ANTI);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResHelper.getViewId("m4399_ope_id_tv_commit")) {
            // Sends the raw text of both boxes, with no trimming in this class.
            RealNameAuth.checkRealName(getOwnerActivity(), nameEdit.getText().toString(),
                    idEdit.getText().toString(), this, null, new ResultCallback4<RealNameAuth.RealNameInfo>() {
                        @Override
                        public void onResult(AlResult<RealNameAuth.RealNameInfo> response) {
                            if (response.success()) {
                                // On success the result callback runs only if one existed at
                                // onCreate. The dialog does not close itself here; in AuthFlow
                                // that callback dismisses both dialogs.
                                if (hasResultCallback) {
                                    resultCallback.onResult(AlResult.OK);
                                }
                                ToastUtils.show(response.message());
                            } else {
                                // A failure with an empty message leaves the warning line as it
                                // is.
                                if (TextUtils.isEmpty(response.message())) {
                                    return;
                                }
                                warnView.updateContent(response.message(),
                                        ResHelper.getColorId("m4399_ope_color_ff5b45"), 2, 12);
                                // Recomputes the row's visibility with the same either-visible
                                // rule used in bindContent, after the new text is set.
                                findViewById(ResHelper.getViewId("m4399_ope_id_ll_warn_tip"))
                                        .setVisibility(warnIconView.getVisibility() == View.VISIBLE
                                                        || warnView.getVisibility() == View.VISIBLE
                                                ? View.VISIBLE : View.GONE);

                            }
                        }
                    });
        } else if (v.getId() == ResHelper.getViewId("m4399_ope_id_atv_foreign")) {
            SdkFacade sdk = SdkFacade.getInstance();
            UserModel user = sdk.getUser();
            // String.format fills the template with the uid, access token and session token, in
            // that order, so the configured url needs three matching slots.
            HtmlFullScreenFragment54.builder().setFragmentClass(ForeignFragment.class).setNavigation(1)
                    .setEntryUrl(String.format(authInfo.blankKeyLink.url, user.uid, user.accessToken, sdk.getCachedData()
                            .session.token)).startIn(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == ResHelper.getViewId("m4399_ope_id_atv_link")) {
            LinkConfig link = authInfo.link;
            String url = link.url;
            // Extra parameters are added only to urls that contain the feedback path, and they are
            // appended with '&', so the url needs an existing query string. For example, x?a=1
            // becomes x?a=1&udid=<game id>&uid=<uid>&accessToken=<token>; the udid parameter
            // carries the game id.
            if (!TextUtils.isEmpty(url) && url.contains("my.sdk-vendor.example/feedback/")) {
                url += "&udid=" + SdkFacade.getInstance().getGameId() +
                        "&uid=" + SdkFacade.getInstance().getUser().uid +
                        "&accessToken=" + SdkFacade.getInstance().getUser().accessToken;
            }
            // Any other url, including an empty one, opens unchanged in UCFragment.
            HtmlFullScreenFragment54.builder().setFragmentClass(UCFragment.class).setNavigation(1)
                    .setEntryUrl(url).startIn(getOwnerActivity(),
                    OperateActivity.class);
        }
    }

    @Override
    public void onResult(AlResult<String> response) {
        // Receives label clicks from the six text views wired in bindActions and passes the link
        // target to ActionRouter.
        ActionRouter.routeUrl(getOwnerActivity(), this, response.data());
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Passes each touch to the floating-button controller before the normal dialog handling.
        SdkFacade.getInstance().getFabController().dispatchTouch(event);
        return super.onTouchEvent(event);
    }

    /**
     * These setters must be called before show(), because bindActions reads the listeners once in
     * onCreate and later calls have no effect. A null listener leaves its view with no click
     * handler.
     */
    GuestAuthDialog setCloseListener(View.OnClickListener clickListener) {
        closeClickListener = clickListener;
        return this;
    }

    GuestAuthDialog setAccountListener(View.OnClickListener accountListener) {
        this.accountClickListener = accountListener;
        return this;
    }

    /**
     * Returns void, so this call ends a setter chain. It must also come before show(), because
     * hasResultCallback is fixed in onCreate.
     */
    void setResultCallback(ResultCallback4<Void> resultCallback) {
        this.resultCallback = resultCallback;
    }
}
