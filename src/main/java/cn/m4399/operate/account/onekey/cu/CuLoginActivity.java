/*
 * Builds the unicom auth screen from the config of the login now in progress, taken from
 * OneKeyLoginManager, and reports to that login's callback as the activity finishes. The masked
 * number and the access code both arrive as extras on the launching intent. Privacy links, whether
 * in the page text or in the prompt dialog, open CuPrivacyContentActivity with the link's name and
 * URL.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.m4399.operate.AuthPageConfig2;
import cn.m4399.operate.ClickBinder;
import cn.m4399.operate.LinkSpanFactory;
import cn.m4399.operate.PrivacyNotice;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.account.onekey.main.PrivacyPromptDialog;
import cn.m4399.operate.support.AlResult;

/**
 * The China Unicom auth page: shows the masked number; login (with the privacy box ticked) answers
 * the pre-login's access code, return or back cancels (80200).
 */
public class CuLoginActivity extends Activity {
    private CuLogin cuLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs a CuLogin to be the current login; if another implementation is current,
        // a ClassCastException is thrown.
        cuLogin = (CuLogin) OneKeyLoginManager.getInstance().getCurrentLoginImpl();
        final AuthPageConfig2 config = cuLogin.getLoginParams();
        setContentView(config.getAuthActivityRes());
        ((TextView) findViewById(ResHelper.getViewId("ct_account_insensitive_phone")))
                .setText(getIntent().getStringExtra("UcLoginActivity.KEY_DESENSITISED_PHONE_NO"));
        TextView privacy = (TextView) findViewById(ResHelper.getViewId("ct_auth_privacy_text"));
        privacy.setText(new LinkSpanFactory() {
            @Override
            public Activity resolveActivity(View view) {
                return CuLoginActivity.this;
            }

            @Override
            protected void onLinkClick(Activity host, PrivacyNotice.PrivacyLink link) {
                openPrivacy(link);
            }
        }.buildText(config));
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        final CheckBox checkBox = (CheckBox) findViewById(ResHelper.getViewId("ct_auth_privacy_checkbox"));
        // The box starts ticked only for a full-screen config, so otherwise pressing login shows
        // the privacy prompt unless the user ticks it first.
        checkBox.setChecked(config.isFullScreen());
        ClickBinder.bindClicks(this, config.getCustomViews());
        OneKeyLoginManager.getInstance().getCache().updateLabels(this);

        findViewById(ResHelper.getViewId("ct_account_nav_return")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Return goes through onBackPressed, so both ways out report the same cancel
                // result.
                onBackPressed();
            }
        });
        findViewById(ResHelper.getViewId("ct_account_login_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    login();
                    return;
                }
                // If the box is unticked, the prompt's confirm ticks it and then logs in, so the
                // screen matches the consent that was given.
                new PrivacyPromptDialog(CuLoginActivity.this, config) {
                    @Override
                    public void onContinue() {
                        checkBox.setChecked(true);
                        login();
                    }

                    @Override
                    public void openPage(Activity activity, PrivacyNotice.PrivacyLink link) {
                        openPrivacy(link);
                    }
                }.show();
            }
        });
    }

    private void openPrivacy(PrivacyNotice.PrivacyLink link) {
        // The extra keys are the constants CuPrivacyContentActivity reads back for its title and
        // URL.
        startActivity(new Intent(this, CuPrivacyContentActivity.class)
                .putExtra(CuPrivacyContentActivity.KEY_TITLE, link.getName())
                .putExtra(CuPrivacyContentActivity.KEY_URL, link.getUrl()));
    }

    private void login() {
        String accessCode = getIntent().getStringExtra("UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE");
        // The page is closed before the callback fires, and the access code extra is passed on
        // unchanged as the result data, with code 0.
        finish();
        cuLogin.getLoginCallback().onResult(new AlResult<>(0, true, "success", accessCode));
    }

    @Override
    public void onBackPressed() {
        // Closes the page, then reports code 80200 with no data.
        finish();
        cuLogin.getLoginCallback().onResult(new AlResult<String>(80200, false, "user cancelled"));
    }
}
