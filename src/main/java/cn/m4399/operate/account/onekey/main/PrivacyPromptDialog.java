/*
 * Shows the config's privacy dialog layout with linked terms. Cancel only dismisses; confirm
 * dismisses and then calls onContinue. Subclasses decide what continuing means and how a tapped
 * link is opened, and the link text is built by LinkSpanFactory from the same config, as the
 * CuLoginActivity page does.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.AuthPageConfig2;
import cn.m4399.operate.LinkSpanFactory;
import cn.m4399.operate.PrivacyNotice;
import cn.m4399.operate.ResHelper;

/**
 * Asks to accept the privacy terms when login is pressed with the box unticked; confirming
 * continues the login.
 */
public abstract class PrivacyPromptDialog extends Dialog {
    private final AuthPageConfig2 config;

    public PrivacyPromptDialog(Activity activity, AuthPageConfig2 config) {
        super(activity, ResHelper.getStyleId("m4399.Theme.Dialog.Base"));
        this.config = config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views exist only after show has made the dialog run onCreate, so every lookup below
        // happens here and not in the constructor.
        setContentView(config.getPrivacyDialogRes());
        TextView privacy = (TextView) findViewById(ResHelper.getViewId("ct_account_dialog_privacy"));
        privacy.setText(new LinkSpanFactory() {
            @Override
            public Activity resolveActivity(View view) {
                return getOwnerActivity();
            }

            @Override
            protected void onLinkClick(Activity host, PrivacyNotice.PrivacyLink link) {
                // Link taps are passed to the subclass along with the resolved host activity.
                openPage(host, link);
            }
        }.buildText(config));
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(ResHelper.getViewId("ct_account_dialog_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the auth page and its unticked box as they were, and no callback
                // fires.
                dismiss();
            }
        });
        findViewById(ResHelper.getViewId("ct_account_dialog_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the subclass continues the login.
                dismiss();
                onContinue();
            }
        });
    }

    /**
     * Runs once each time confirm is pressed.
     */
    public abstract void onContinue();

    /**
     * Opens a tapped privacy link; the host activity is the one resolveActivity returned.
     */
    public abstract void openPage(Activity activity, PrivacyNotice.PrivacyLink link);
}
