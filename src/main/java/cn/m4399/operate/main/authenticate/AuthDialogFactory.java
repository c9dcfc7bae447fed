/*
 * Builds the auth dialog that matches config.kind and wires each variant's buttons to the step
 * methods of its AuthDialog base. Kinds 3, 4, 2 and 1 give the AND, OR, unary and auditing
 * dialogs, and any other kind gets a confirm dialog that reports code 57 once it closes. Each
 * variant runs the base initViews() before binding its own click handlers. In the AND, OR and
 * unary variants, step results come back through OpeResultListener callbacks that chain a step,
 * finish the dialog, ignore code 55, or toast the message.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.Logger2;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class AuthDialogFactory {
    /**
     * The caller's listener is passed into whichever dialog is built. For example, kind 4 yields
     * an OrAuthDialog, while kind 0 or 5 falls through to the miss-config dialog.
     */
    static AbsDialog createAuthDialog(
            final Activity activity, final AuthConfig config, final OpeResultListener adiListener
    ) {
        AbsDialog authDialog;

        if (config.kind == 3) {
            authDialog = new AndAuthDialog(activity, config, adiListener);
        } else if (config.kind == 4) {
            authDialog = new OrAuthDialog(activity, config, adiListener);
        } else if (config.kind == 2) {
            authDialog = new UnaryAuthDialog(activity, config, adiListener);
        } else if (config.kind == 1) {
            authDialog = new AuditingAuthDialog(activity, config, adiListener);
        } else {
            authDialog = createMissConfigDialog(activity, adiListener);
        }

        return authDialog;
    }

    /**
     * Reports through onDismiss rather than a button, so the listener receives code 57 and the
     * miss-config text however the dialog ends up closed.
     */
    @NonNull
    private static AbsDialog createMissConfigDialog(
            final Activity activity, final OpeResultListener opeResultListener
    ) {
        AbsDialog missConfigDialog = new ConfirmDialog(
                activity,
                new AbsDialog.DialogParams().message(ResHelper.getStringId("m4399_ope_auth_logic_miss_config"))
        );
        missConfigDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The text is resolved here because the listener takes a String, while the dialog
                // params took only the resource id.
                opeResultListener.onResult(
                        57,
                        ResHelper.getString(ResHelper.getStringId("m4399_ope_auth_logic_miss_config"))
                );
            }
        });

        return missConfigDialog;
    }

    /**
     * Two-step variant: the main button runs the first step, and a code 50 from that step chains
     * the second step through the And listeners.
     */
    static class AndAuthDialog extends AuthDialog {
        public AndAuthDialog(
                @NonNull Activity activity, AuthConfig config,
                OpeResultListener listener
        ) {
            super(activity, config, listener);
        }

        @Override
        protected void initViews() {
            super.initViews();

            setOnClick(
                    ResHelper.getViewId("m4399_ope_auth_logic_main_btn"),
                    new AndAuthClickListener(this)
            );
        }
    }

    /**
     * One-step variant: the main button runs only the first step, and its listener finishes the
     * dialog on code 50 or 54.
     */
    static class UnaryAuthDialog extends AuthDialog {
        public UnaryAuthDialog(
                @NonNull Activity activity, AuthConfig config,
                OpeResultListener listener
        ) {
            super(activity, config, listener);
        }

        @Override
        protected void initViews() {
            super.initViews();

            setOnClick(
                    ResHelper.getViewId("m4399_ope_auth_logic_main_btn"),
                    new UnaryClickListener(this)
            );
        }
    }

    /**
     * Variant with no step calls: the main button finishes at once with code 54 and the auditing
     * text.
     */
    private static class AuditingAuthDialog extends AuthDialog {
        public AuditingAuthDialog(
                @NonNull Activity activity, AuthConfig config,
                OpeResultListener listener
        ) {
            super(activity, config, listener);
        }

        @Override
        protected void initViews() {
            super.initViews();

            setOnClick(
                    ResHelper.getViewId("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finishWithResId(
                                    54,
                                    ResHelper.getStringId("m4399_ope_auth_logic_auditing")
                            );
                        }
                    }
            );
        }

        /**
         * Deny ends exactly like the main button, so the caller gets code 54 whichever one the
         * user picks.
         */
        @Override
        protected void onDeny() {
            finishWithResId(
                    54,
                    ResHelper.getStringId("m4399_ope_auth_logic_auditing")
            );
        }
    }

    /**
     * Two alternative paths share one result handler. The main button starts the first step with
     * the main first link, and the other button starts the second step with otherLink's first
     * link.
     */
    private static class OrAuthDialog extends AuthDialog {
        public OrAuthDialog(
                @NonNull Activity activity, AuthConfig config,
                OpeResultListener listener
        ) {
            super(activity, config, listener);
        }

        /**
         * The main button gets a 4dp top margin only when otherLink is set.
         */
        private void setupButtons() {
            bindButton(
                    ResHelper.getViewId("m4399_ope_auth_logic_other_btn"),
                    super.config.otherLink
            );

            if (super.config.otherLink != null) {
                // Set margin of main button in OR pattern.
                ViewGroup.LayoutParams params =
                        findViewById(ResHelper.getViewId("m4399_ope_auth_logic_main_btn"))
                                .getLayoutParams();
                // Only margin-capable layout params are changed; any other kind leaves the layout
                // as it is.
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams =
                            (ViewGroup.MarginLayoutParams) params;
                    marginParams.topMargin = ResHelper.dpToPx(4);
                    // Setting the params back makes the view lay out again with the new margin.
                    findViewById(ResHelper.getViewId("m4399_ope_auth_logic_main_btn"))
                            .setLayoutParams(marginParams);
                }
            }

            setOnClick(
                    ResHelper.getViewId("m4399_ope_auth_logic_other_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startSecondStep(config.otherLink.firstLink, createResultListener());
                        }
                    }
            );
        }

        /**
         * Codes 50 and 54 both finish the dialog with the code and message, 55 is ignored, and any
         * other code is toasted.
         */
        private OpeResultListener createResultListener() {
            return new OpeResultListener() {
                @Override
                public void onResult(int code, @Nullable String message) {
                    Logger2.debugFormat("///=== OrDialog AuthStep: %s, %s", code, message);
                    if (code == 50) {
                        finish(code, message);
                    } else if (code == 54) {
                        finish(code, message);
                    } else if (code != 55) {
                        ToastUtils.show(message);
                    }
                }
            };
        }

        @Override
        protected void initViews() {
            super.initViews();
            setupButtons();

            setOnClick(
                    ResHelper.getViewId("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Unlike the AND variant, a code 50 here finishes the dialog instead
                            // of chaining a second step.
                            startFirstStep(config.mainButton.firstLink, createResultListener());
                        }
                    }
            );
        }
    }
}
