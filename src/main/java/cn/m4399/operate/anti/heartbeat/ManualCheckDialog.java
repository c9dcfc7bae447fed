/*
 * Builds the manual anti-addiction check popup entirely from a CheckDialogInfo: each text block,
 * icon and link is shown or hidden depending on which fields the info fills in. Close and account
 * taps go to listeners supplied by the caller. The review button and the two link texts open
 * full-screen web pages inside OperateActivity, and tapped labels inside any text are routed
 * through ActionRouter. Listeners are wired in onCreate, so the setters must be called before the
 * dialog is first shown.
 */
package cn.m4399.operate.anti.heartbeat;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.CheckDialogInfo;
import cn.m4399.operate.LinkConfig;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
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
 * The dialog to check anti-addiction manually &
 * ask player to fill in the real name authentication information.
 */
class ManualCheckDialog extends CloseDialog implements View.OnClickListener,
        ResultCallback4<String> {
    /**
     * Server-provided config, read in onCreate for the content and again on each click for the
     * target URLs.
     */
    private final CheckDialogInfo info;
    /**
     * Null until setCloseListener is called; whatever value is held when onCreate runs is the one
     * bound to the close icon.
     */
    private View.OnClickListener closeListener;
    private View.OnClickListener accountListener;

    ManualCheckDialog(Activity activity, CheckDialogInfo info) {
        super(activity, new AbsDialog.DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ope_auth_manual_check_dialog"))
                .width(OperateCenter.getInstance().getConfig().isPortrait() ?
                        ResHelper.getDimenId("m4399_ope_aga_guest_auth_w_port") : ResHelper.getDimenId("m4399_ope_aga_guest_auth_w_land")));

        // Needed because the click handlers and onResult launch pages from getOwnerActivity().
        setOwnerActivity(activity);
        this.info = info;
    }

    private void bindViews(ImageView charge, LinearLayout account, TextView accountName,
                           AlignTextView title, AlignTextView errTips, AlignTextView tips,
                           TextView review, AlignTextView autLink, AlignTextView link,
                           AlignTextView lawContent) {
        // Init content.
        charge.setVisibility(TextUtils.isEmpty(info.closeButton.iconUrl) ? View.GONE : View.VISIBLE);
        // When hidden, the account entry becomes INVISIBLE rather than GONE, so it still takes up
        // its layout space.
        CheckDialogInfo.SwitchAccountConfig actualAccount = info.switchAccountButton;
        account.setVisibility(actualAccount.show ? View.VISIBLE : View.INVISIBLE);
        accountName.setText(actualAccount.label);

        // Title
        title.bindContent(info.title, ResHelper.getColorId("m4399_ope_color_333333"),
                3.0f, 15);

        // Mutual for errTips.
        ImageView warn = findViewById(ResHelper.getViewId("m4399_ope_id_iv_warn_tip"));
        errTips.bindContent(info.errTips, ResHelper.getColorId("m4399_ope_color_ff5b45"),
                2,
                12);
        // The warning icon shows only when errTipsIcon is exactly 1; any other value hides it.
        warn.setVisibility(info.errTipsIcon == 1 ? View.VISIBLE : View.GONE);
        // The group's visibility is read after bindContent has run, so it follows whatever
        // visibility bindContent left on errTips; the group hides only when both the icon and the
        // text are hidden.
        View warnGroup = findViewById(ResHelper.getViewId("m4399_ope_id_ll_warn_tip"));
        warnGroup.setVisibility(warn.getVisibility() == View.VISIBLE
                || errTips.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        // Another mutual for foreign & link.
        tips.bindContent(info.tips, ResHelper.getColorId("m4399_ope_color_bbbbbb"), 2,
                13);

        autLink.bindContent(info.autLink.text, ResHelper.getColorId("m4399_ope_color_primary"), 2,
                13);
        link.bindContent(info.link.text, ResHelper.getColorId("m4399_ope_color_primary"), 2,
                13);
        View ver = findViewById(ResHelper.getViewId("m4399_ope_id_view_line"));
        // The divider needs both links visible. For example, autLink visible and link gone gives a
        // GONE divider but a VISIBLE link group below.
        ver.setVisibility(autLink.getVisibility() == View.VISIBLE
                && link.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        View tipsGroup = findViewById(ResHelper.getViewId("m4399_ope_id_ll_link"));
        tipsGroup.setVisibility(autLink.getVisibility() == View.VISIBLE
                || link.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        // A null or empty button name hides the review button, so its URL cannot be opened.
        setTextOrHide(review, info.buttons.name);
        lawContent.bindContent(info.lawContent.content, ResHelper.getColorId("m4399_ope_color_bbbbbb"), 2,
                11);
    }

    /**
     * Null or empty content collapses the view with GONE; otherwise the view is made visible again
     * in case an earlier call hid it.
     */
    private void setTextOrHide(TextView to, String content) {
        if (TextUtils.isEmpty(content)) {
            to.setVisibility(View.GONE);
        } else {
            to.setVisibility(View.VISIBLE);
            to.setText(content);
        }
    }

    /**
     * The attributes must be written back with setAttributes for the new dim amount to take effect
     * on the window.
     */
    private void setDimAmount(float trn) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = trn;
        window.setAttributes(params);
    }

    private void bindClickListeners(ImageView charge, LinearLayout account, AlignTextView title,
                                    AlignTextView errTips, AlignTextView tips, TextView review,
                                    AlignTextView link, AlignTextView autLink,
                                    AlignTextView lawContent) {
        // Either listener may still be null here if its setter was not called before the dialog
        // was created.
        charge.setOnClickListener(closeListener);
        account.setOnClickListener(accountListener);

        // link and autLink get both a whole-view click (onClick) and label clicks (onResult),
        // while review only needs the whole-view click.
        link.setOnClickListener(this);
        review.setOnClickListener(this);
        autLink.setOnClickListener(this);

        title.setOnALabelClick(this);
        errTips.setOnALabelClick(this);
        tips.setOnALabelClick(this);
        link.setOnALabelClick(this);
        autLink.setOnALabelClick(this);
        lawContent.setOnALabelClick(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the window do not cancel this dialog.
        setCanceledOnTouchOutside(false);

        ImageView charge = findViewById(ResHelper.getViewId("m4399_ope_id_iv_close"));
        LinearLayout account = findViewById(ResHelper.getViewId("m4399_ope_id_ll_account"));
        TextView accountName = findViewById(ResHelper.getViewId("m4399_ope_id_tv_account"));
        AlignTextView title = findViewById(ResHelper.getViewId("m4399_ope_id_atv_title"));
        AlignTextView errTips = findViewById(ResHelper.getViewId("m4399_ope_id_atv_warn_tip"));
        AlignTextView tips = findViewById(ResHelper.getViewId("m4399_ope_id_atv_tip"));
        AlignTextView autLink = findViewById(ResHelper.getViewId("m4399_ope_id_atv_foreign"));
        AlignTextView link = findViewById(ResHelper.getViewId("m4399_ope_id_atv_link"));
        TextView review = findViewById(ResHelper.getViewId("m4399_ope_id_tv_review"));
        AlignTextView lawContent = findViewById(ResHelper.getViewId("m4399_ope_id_atv_destroy"));

        bindViews(charge, account, accountName, title, errTips, tips, review, autLink, link,
                lawContent);

        // Handles the click events of bottom, close and account buttons.
        bindClickListeners(charge, account, title, errTips, tips, review, link, autLink,
                lawContent);

        // info.transparency becomes the window's dim amount, applied once when the dialog is
        // created.
        setDimAmount(info.transparency);

        SdkFacade.getInstance().getFabController().onSourceDismissed(FabController.ShowSource.ANTI);
    }

    @Override
    public void onClick(final View v) {
        // Review: the button URL is a format string whose placeholders take the uid, access token
        // and game key in that order. If it has fewer placeholders, String.format ignores the
        // extra arguments.
        if (v.getId() == ResHelper.getViewId("m4399_ope_id_tv_review")) {
            final SdkFacade facade = SdkFacade.getInstance();
            UserModel user = facade.getUser();
            HtmlFullScreenFragment54.builder()
                    .setFragmentClass(ForeignFragment.class)
                    .setNavigation(1)
                    .setEntryUrl(String.format(info.buttons.url,
                            user.uid, user.accessToken, facade.getCachedData().gameKey))
                    .startIn(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == ResHelper.getViewId("m4399_ope_id_atv_foreign")) {
            // Same launch as review, but built from the autLink URL.
            final SdkFacade facade = SdkFacade.getInstance();
            UserModel user = facade.getUser();
            HtmlFullScreenFragment54.builder()
                    .setFragmentClass(ForeignFragment.class)
                    .setNavigation(1)
                    .setEntryUrl(String.format(info.autLink.url,
                            user.uid, user.accessToken, facade.getCachedData().gameKey))
                    .startIn(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == ResHelper.getViewId("m4399_ope_id_atv_link")) {
            // Only a URL containing the path tested below gets session data appended: udid carries
            // the game ID, then uid and accessToken follow. For example, '...?x=1' becomes
            // '...?x=1&udid=<gameId>&uid=<uid>&accessToken=<token>'. A null URL, or any other URL,
            // is passed on unchanged.
            LinkConfig link = info.link;
            String url = null != link.url && link.url.contains("my.portal.example/feedback/")
                    ? link.url + "&udid=" + SdkFacade.getInstance().getGameId()
                    + "&uid=" + SdkFacade.getInstance().getUser().uid
                    + "&accessToken=" + SdkFacade.getInstance().getUser().accessToken
                    : link.url;

            // Unlike the other two targets, this page uses UCFragment.
            HtmlFullScreenFragment54.builder()
                    .setFragmentClass(UCFragment.class)
                    .setNavigation(1)
                    .setEntryUrl(url)
                    .startIn(getOwnerActivity(), OperateActivity.class);
        }
    }

    /**
     * Each touch the dialog receives is handed to the FAB controller first; the result of the
     * normal dialog touch handling is returned.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // FAB
        SdkFacade.getInstance().getFabController().dispatchTouch(event);
        return super.onTouchEvent(event);
    }

    /**
     * Returns this for chaining; it only takes effect if called before onCreate binds the close
     * icon.
     */
    ManualCheckDialog setCloseListener(View.OnClickListener cl) {
        closeListener = cl;
        return this;
    }

    ManualCheckDialog setAccountListener(View.OnClickListener al) {
        accountListener = al;
        return this;
    }

    /**
     * Invoked for label taps in any of the six AlignTextViews; the tapped label's data is routed
     * as a URL from the owner activity.
     */
    @Override
    public void onResult(AlResult<String> result) {
        ActionRouter.routeUrl(getOwnerActivity(), this, result.data());
    }
}
