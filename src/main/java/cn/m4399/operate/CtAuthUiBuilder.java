/*
 * Builds the China Telecom SDK's auth page and view configs from an AuthPageConfig2.
 * buildPageConfig maps the layouts and fixed view ids and turns off activity transitions.
 * buildViewConfig inflates the auth layout off-screen to read the logo size and whether another
 * login option is visible, then sets the logo, the linked privacy text and the click listeners.
 * Clicks go to AuthViewClickListener: the login button continues only once the privacy box is
 * checked, or after a confirm dialog, and custom views run their own listeners. Privacy links open
 * in an HtmlFragment hosted by OperateActivity.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.PrivacyPromptDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.HtmlFragment;

import java.util.ArrayList;
import java.util.List;

class CtAuthUiBuilder {
    private final LayoutInflater mInflater;

    private MNC mMnc;
    /**
     * Set only by buildViewConfig and only ever to true, so once set it stays true for later
     * builds.
     */
    boolean mHasOtherLoginWay;

    CtAuthUiBuilder(LayoutInflater inflater) {
        mInflater = inflater;
    }

    private void setLogo(AuthViewConfig.Builder builder, AuthPageConfig2 config, ViewGroup content) {
        // The layout's logo view must be an ImageView, and its layout width and height are passed
        // to the SDK as the logo size.
        ImageView logoView = (ImageView) content.findViewById(ResHelper.getViewId("ct_account_app_logo"));
        ViewGroup.LayoutParams size = logoView.getLayoutParams();
        // Custom logo image resource
        if (config.getThemeRes() != 0) {
            // A non-zero theme resource wins. Otherwise the carrier's default logo is used only
            // when the layout image has no drawable. If the layout already shows an image, no logo
            // is set on the builder.
            builder.setLogoView(ResHelper.getViewId("ct_account_app_logo"), config.getThemeRes(),
                    size.width, size.height, false, 0);
        } else if (logoView.getDrawable() == null) {
            builder.setLogoView(ResHelper.getViewId("ct_account_app_logo"), getMnc().defaultAppLogo(),
                    size.width, size.height, false, 0);
        }
    }

    private MNC getMnc() {
        // The carrier is read once and cached, so later calls keep the first value for this
        // builder's lifetime.
        if (mMnc == null) {
            mMnc = MNC.current();
        }
        return mMnc;
    }

    private void setPrivacy(AuthViewConfig.Builder builder, AuthPageConfig2 config) {
        LinkSpanFactory linkSpanFactory = new LinkSpanFactory() {
            @Override
            public Activity resolveActivity(View anchor) {
                // A view whose context is not an Activity yields null.
                return anchor.getContext() instanceof Activity ?
                        (Activity) anchor.getContext() : null;
            }

            @Override
            protected void onLinkClick(Activity activity, PrivacyNotice.PrivacyLink link) {
                openHtmlPage(activity, link);
            }
        };
        SpannableStringBuilder builtText = linkSpanFactory.buildText(config);
        builder.setPrivacyTextView(ResHelper.getViewId("ct_auth_privacy_text"), builtText);
        builder.setPrivacyWebviewActivity(
                ResHelper.getViewId("ct_account_webview_nav_layout"),
                ResHelper.getViewId("ct_account_webview_title"));
    }

    private void openHtmlPage(Activity activity, PrivacyNotice.PrivacyLink link) {
      HtmlFragment.newBuilder().setEntryUrl(link.getUrl())
              .setTitle(link.getName())
              .startIn(activity, OperateActivity.class);
    }

    private void setClickListeners(AuthViewConfig.Builder builder, AuthPageConfig2 config) {
        AuthPageConfig2.CustomViewItem[] customViews = config.getCustomViews();
        List<Integer> clickableIds = new ArrayList<>();
        clickableIds.add(ResHelper.getViewId("ct_account_login_btn"));
        if (customViews != null) {
            // At most the first three custom views are registered, and null entries are skipped.
            // For example, with five items and item 1 null, the clickable ids are the login
            // button, item 0 and item 2.
            for (int i = 0, max = 3; i < max && i < customViews.length; ++i) {
                AuthPageConfig2.CustomViewItem customView = customViews[i];
                if (customView != null) {
                    clickableIds.add(customView.viewId);
                }
            }
        }

        // The listener gets the whole array, but only the ids collected above are registered for
        // clicks.
        builder.setViewClickListener(clickableIds,
                new AuthViewClickListener(this, config, customViews));
    }

    AuthPageConfig buildPageConfig(AuthPageConfig2 config) {
        AuthPageConfig.Builder builder = new AuthPageConfig.Builder()
                .setAuthActivityLayoutId(config.getAuthActivityRes())
                .setAuthActivityViewIds(
                        /* nav */
                        ResHelper.getViewId("ct_account_nav_return"),
                        ResHelper.getViewId("ct_account_insensitive_phone"),
                        ResHelper.getViewId("ct_account_brand_view"),
                        /* body */
                        ResHelper.getViewId("ct_account_login_btn"),
                        ResHelper.getViewId("ct_account_login_loading"),
                        ResHelper.getViewId("ct_account_login_text"),
                        ResHelper.getViewId("ct_account_other_login_way"),
                        /* footer */
                        ResHelper.getViewId("ct_auth_privacy_checkbox"),
                        ResHelper.getViewId("ct_auth_privacy_text")
                )
                // Setup privacy dialog
                .setPrivacyDialogLayoutId(config.getPrivacyDialogRes())
                .setPrivacyDialogViewIds(
                        ResHelper.getViewId("ct_account_dialog_privacy"),
                        ResHelper.getViewId("ct_account_dialog_cancel"),
                        ResHelper.getViewId("ct_account_dialog_confirm")
                )
                // Setup web view
                .setWebviewActivityLayoutId(config.getPrivacyWebViewRes())
                .setWebviewActivityViewIds(
                        ResHelper.getViewId("ct_account_webview_return"),
                        ResHelper.getViewId("ct_account_progressbar_gradient"),
                        ResHelper.getViewId("ct_account_webview")
                );
        // Zero animation resources, so the auth activity opens and closes without transitions.
        builder.setStartActivityTransition(0, 0)
                .setFinishActivityTransition(0, 0);

        return builder.build();
    }

    public AuthViewConfig buildViewConfig(AuthPageConfig2 config) {
        // Inflated with a null parent and never attached. It is only read, for the logo size and
        // the other-login view's visibility.
        ViewGroup content = (ViewGroup) mInflater.inflate(config.getAuthActivityRes(), null);

        AuthViewConfig.Builder builder = new AuthViewConfig.Builder();

        setLogo(builder, config, content);
        setPrivacy(builder, config);
        setClickListeners(builder, config);

        // Whether there is exist other login way
        View otherWay = content.findViewById(ResHelper.getViewId("ct_account_other_login_way"));
        // The view must exist and be VISIBLE; INVISIBLE or GONE leave the flag unchanged.
        if (otherWay != null && otherWay.getVisibility() == View.VISIBLE) {
            mHasOtherLoginWay = true;
        }

        return builder.build();
    }

    static class AuthViewClickListener implements OnViewClickListener {
        final CtAuthUiBuilder ui;
        final AuthPageConfig2 config;
        final AuthPageConfig2.CustomViewItem[] items;

        AuthViewClickListener(CtAuthUiBuilder ui,
                              AuthPageConfig2 config, AuthPageConfig2.CustomViewItem[] items) {
            this.ui = ui;
            this.config = config;
            this.items = items;
        }

        @Override
        public void onClick(View button, final UiHandler handler) {
            int id = button.getId();
            if (id == ResHelper.getViewId("ct_account_login_btn")) {
                final CheckBox checkbox = (CheckBox) handler.findViewById(
                        ResHelper.getViewId("ct_auth_privacy_checkbox"));
                // continueExecution lets the SDK go on with login once the privacy box is checked.
                if (checkbox.isChecked()) {
                    handler.continueExecution();
                } else {
                    Activity activity = (Activity) button.getContext();
                    // The confirm dialog is shown only while the activity is alive; otherwise the
                    // click does nothing.
                    if (PackageChecker.isActivityAlive(activity)) {
                        new PrivacyConfirmDialog(
                                this, activity, config, handler, checkbox).show();
                    }
                }
            } else if (items != null) {
                // The first custom item whose id matches handles the click, and the return stops
                // the search.
                for (AuthPageConfig2.CustomViewItem item : items) {
                    if (item != null && id == item.viewId) {
                        item.clickListener.onClick(button);
                        return;
                    }
                }
            }
        }

        class PrivacyConfirmDialog extends PrivacyPromptDialog {
            final AuthViewClickListener listener;
            final UiHandler handler;
            final CheckBox box;

            PrivacyConfirmDialog(AuthViewClickListener listener, Activity activity,
                                 AuthPageConfig2 config, UiHandler handler, CheckBox box) {
                super(activity, config);
                this.listener = listener;
                this.handler = handler;
                this.box = box;
            }

            @Override
            public void onContinue() {
                // Login resumes first, then the box is checked so the page matches the user's
                // consent.
                handler.continueExecution();
                box.setChecked(true);
            }

            @Override
            public void openPage(Activity activity, PrivacyNotice.PrivacyLink link) {
                listener.ui.openHtmlPage(activity, link);
            }
        }
    }
}
