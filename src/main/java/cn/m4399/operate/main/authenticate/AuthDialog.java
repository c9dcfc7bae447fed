/*
 * Modal dialog that shows an authentication prompt built from an AuthConfig and reports one result
 * code to its listener. From construction until dismiss it watches for a change of player, for the
 * SDK's close broadcast and for a newer authentication dialog. These end it with 56, with 55, or
 * with a plain dismiss and no result. Deny, skip and step failures end it with 52, 53 and 57
 * through finish, which calls the listener at most once and then dismisses. startFirstStep and
 * startSecondStep launch the step that matches a link's type and reuse the same step object on
 * later calls.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.CloseCenterHelper;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.component.ActionRouter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ActionDialog;

import java.util.Observable;
import java.util.Observer;

class AuthDialog extends ActionDialog {
    /**
     * The game key is part of the action, so only authentication dialogs of the same game receive
     * each other's announcement.
     */
    private final static String LOGIC_DIALOG_ACTION = "cm.m4399.operate.LogicDialog." + OperateCenter.getInstance()
            .getConfig().getGameKey();
    AuthConfig config;
    OpeResultListener listener;
    /**
     * Each step is created on first use and kept, so its started flag can block a second launch;
     * finish drops both.
     */
    private AuthStep.Step firstStep, secondStep;
    /**
     * Set by stateObserver before it finishes the dialog. Once true, both step starters return
     * without doing anything.
     */
    private boolean stateChanged;
    /**
     * The player the flow runs for.
     */
    private final String uid = SdkFacade.getInstance().getUser().uid;

    // 判断用户状态，如果发生了改变，则直接退出认证流程
    private final Observer stateObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            // Only notifications that carry another player (none after a logout) end the flow, with
            // 56; a refresh of the same player does not.
            if (o instanceof UserModel && !uid.equals(((UserModel) o).uid)) {
                // Set before finishing, so step launches that arrive afterwards are ignored.
                stateChanged = true;
                finishWithResId(56,
                        ResHelper.getStringId("m4399_ope_auth_logic_cancel_for_state"));
            }
        }
    };

    /**
     * Registered in the constructor rather than in show, so a close broadcast ends the flow with
     * 55 even before the dialog is shown.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                finishWithResId(55, ResHelper
                        .getStringId("m4399_ope_auth_logic_cancel_for_state"));
            } catch (Throwable t) {
                // Ignored.
            }
        }
    };

    // 接收到另一个认证弹框的广播时，自己退出。整个流程运行过程中，不能出现两个认证弹框。
    private final BroadcastReceiver repeatReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // This path goes through dismiss, not finish, so this dialog's listener gets no
                // result from it.
                Logger2.debugValue("Authentication dialog REPEAT, just dismiss this");
                dismiss();
            } catch (Throwable t) {
                // Ignored.
            }
        }
    };

    public AuthDialog(@NonNull Activity activity, AuthConfig config, OpeResultListener listener) {
        // Back can cancel the dialog only when the config has a skip button.
        super(activity, new DialogParams()
                .title(config.title)
                .width(ResHelper.getDimenId("m4399_dialog_width_304"))
                .cancelable(config.hasSkipButton())
                .layout(ResHelper.getLayoutId("m4399_ope_auth_logic_dialog")));

        // 模态对话框
        setCanceledOnTouchOutside(false);

        this.config = config;
        this.listener = listener;

        // Needed because show, dismiss and both step starters reach the activity through
        // getOwnerActivity.
        setOwnerActivity(activity);
        Logger2.debugFormat("///=== user LogicDialog: %s", getClass().getName());

        // Both registrations are undone only in dismiss, so a dialog that is built but never
        // dismissed keeps them.
        SdkFacade.getInstance().addObserver(stateObserver);
        activity.registerReceiver(closeReceiver, CloseCenterHelper.closeActionFilter());
    }

    private static IntentFilter createActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LOGIC_DIALOG_ACTION);
        return filter;
    }

    private void updateTip() {
        TextView tipTextView = findViewById(ResHelper.getViewId("m4399_ope_auth_logic_tip_tv"));
        if (tipTextView != null) {
            if (!TextUtils.isEmpty(config.tips)) {
                tipTextView.setVisibility(View.VISIBLE);
                tipTextView.setText(Html.fromHtml(config.tips));
            } else {
                tipTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The close icon appears only when the config has "btn_x", and tapping it denies with 52.
     */
    private void initCloseButton() {
        boolean hasClose = config.closeButton != null;
        ImageView closeButton = findViewById(ResHelper.getViewId("m4399_ope_auth_logic_close_btn"));
        if (hasClose) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeny();
                }
            });
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * The click stores the current player's state in AuthLauncher.usedStates, so later
     * authenticate calls for that state return 53 without a request.
     */
    private void initSkipButton() {
        bindButton(ResHelper.getViewId("m4399_ope_auth_logic_skip_btn"), config.skipButton);
        setOnClick(ResHelper.getViewId("m4399_ope_auth_logic_skip_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthLauncher.usedStates.add(SdkFacade.getInstance().getUser().state);
                finish(53, ResHelper.getString(ResHelper.getStringId("m4399_ope_auth_logic_skip")));
            }
        });
    }

    @Override
    public void show() {
        // After showing, the dialog first announces itself so other same-game dialogs dismiss
        // themselves. Only then does it register repeatReceiver, so the announcement is aimed at
        // dialogs that are already open.
        super.show();

        // 通告其他人
        try {
            ((Context) getOwnerActivity()).sendBroadcast(new Intent(LOGIC_DIALOG_ACTION));
            // 监听
            ((Context) getOwnerActivity()).registerReceiver(repeatReceiver, createActionFilter());
        } catch (Throwable t) {
            // Ignored.
        }
    }

    @Override
    public void dismiss() {
        // The try also catches an unregister that throws, for example for repeatReceiver when show
        // never registered it; super.dismiss still runs.
        SdkFacade.getInstance().deleteObserver(stateObserver);
        try {
            ((Context) getOwnerActivity()).unregisterReceiver(closeReceiver);

            ((Context) getOwnerActivity()).unregisterReceiver(repeatReceiver);
        } catch (Throwable t) {
            // Ignored.
        }
        super.dismiss();
    }

    /**
     * The listener is cleared after its first call. Example: a skip finishes with 53, then a close
     * broadcast calls finish again, and this time it only dismisses.
     */
    protected void finish(int result, String message) {
        Logger2.debugFormat("===== Authenticate finished with result: %d, %s", result, message);

        // 只回调一次结果
        if (listener != null) {
            listener.onResult(result, message);
            firstStep = null;
            secondStep = null;
            listener = null;
        }

        dismiss();
    }

    protected void finishWithResId(int result, int messageId) {
        finish(result, ResHelper.getString(messageId));
    }

    /**
     * Used when a step cannot be launched because the link is missing or its type has no step.
     */
    protected final void finishWithError() {
        finishWithResId(57,
                ResHelper.getStringId("m4399_ope_auth_logic_error_step"));
    }

    @Override
    protected void initViews() {
        AlignTextView messageTextView = findViewById(ResHelper.getViewId("m4399_ope_auth_logic_msg_tv"));
        messageTextView.bindContent(config.content,
                ResHelper.getColorId("m4399_ope_color_de000000"), 3.0f, 14);
        // Labels tapped inside the content are handed to ActionRouter as URLs.
        messageTextView.setOnALabelClick(new ResultCallback4<String>() {
            @Override
            public void onResult(AlResult<String> action) {
                ActionRouter.routeUrl(getOwnerActivity(), this, action.data());
            }
        });

        // Only the main button's text and visibility are set here.
        bindButton(ResHelper.getViewId("m4399_ope_auth_logic_main_btn"), config.mainButton);

        updateTip();
        initCloseButton();
        initSkipButton();
    }

    /**
     * Returns silently after a change of player. A null link, or a type that AuthStep.createStep
     * does not know, ends the flow with 57. Otherwise the step opens the link's value and reports
     * to the listener passed in, not to this dialog's listener.
     */
    void startFirstStep(final AuthConfig.AuthLink link, final OpeResultListener listener) {
        if (stateChanged) {
            return;
        }

        if (link != null) {
            if (firstStep == null) {
                firstStep = AuthStep.createStep(link);
            }
            Logger2.debugFormat("///=== Authenticate use firstStep: %s", String.valueOf(firstStep));
            if (firstStep != null) {
                firstStep.start(getOwnerActivity(), link.value, listener);
            } else {
                finishWithError();
            }
        } else {
            finishWithError();
        }
    }

    /**
     * Same rules as startFirstStep, applied to the second link and its own cached step.
     */
    void startSecondStep(AuthConfig.AuthLink link, final OpeResultListener listener) {
        if (stateChanged) {
            return;
        }
        if (link != null) {
            if (secondStep == null) {
                secondStep = AuthStep.createStep(link);
            }
            Logger2.debugFormat("///=== Authenticate use secondStep: %s", String.valueOf(secondStep));
            if (secondStep != null) {
                secondStep.start(getOwnerActivity(), link.value, listener);
            } else {
                finishWithError();
            }
        } else {
            finishWithError();
        }
    }

    protected void onDeny() {
        finishWithResId(52, ResHelper.getStringId("m4399_ope_auth_logic_deny"));
    }

    /**
     * A null action hides the button, and an id not found in the layout is ignored.
     */
    void bindButton(int id, AuthConfig.AuthAction action) {
        TextView button = findViewById(id);
        if (button != null) {
            if (action != null) {
                button.setVisibility(View.VISIBLE);
                button.setText(action.name);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

}
