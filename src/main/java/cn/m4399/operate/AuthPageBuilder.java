/*
 * Assembles a UiStyle.Builder that styles the one-tap login authorization page. configure first
 * parses one style resource into six attribute parsers, then the configure helpers copy their
 * fields (text sizes, colors, logo geometry, privacy terms, loading dialog theme) into the shared
 * builder. The helpers read fields that only themeStyle.parse fills, so calling them without
 * configure uses whatever those parsers hold before parsing. setupNavigation runs against a live
 * activity: it moves the extension container below the logo, wires the return view and custom
 * click views, and returns the same builder.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.account.onekey.cm.attr.CmProgressDialog;

import org.json.JSONObject;

public class AuthPageBuilder {
    private final StyleParser themeStyle = new StyleParser();
    /**
     * The single builder that configure and every helper write into and that setupNavigation
     * returns.
     */
    private final UiStyle.Builder builder = new UiStyle.Builder();
    final TextStyle headerStyle = new TextStyle();
    final LogoStyle logoStyle = new LogoStyle();
    final OneTapLoginTextStyle backgroundStyle = new OneTapLoginTextStyle();
    final PrivacyCheckBox privacyStyle = new PrivacyCheckBox();
    final CmPrivacyAttr checkboxStyle = new CmPrivacyAttr();
    final TitleStyleParser webviewStyle = new TitleStyleParser();
    final LoadingStyle loadingStyle = new LoadingStyle();

    public void configure(AuthPageConfig2 options) {
        // Fills the six parsers from one resource. webviewStyle is left out because
        // configureWebview parses it from a separate resource.
        themeStyle.parse(
                options.getAuthActivityRes(),
                new ResAttrParser[]{headerStyle, logoStyle, backgroundStyle, loadingStyle, privacyStyle, checkboxStyle});
        // Fixed settings applied before the parsed styles; the theme id is passed as a raw number.
        builder.setFitsSystemWindows(true)
                .setBackButtonEnabled(true)
                .setThemeId(16973838)
                .setAuthLayoutId(ResHelper.getLayoutId("umcsdk_auth_layout_4399"))
                .setStatusBar(0x333333, true);

        // Header
        configureHeader(builder);

        // Background
        configureBackground(builder);

        // Loading dialog
        configureLoading(builder);

        // Bottom checkbox and privacy
        configurePrivacy(builder, options.isFullScreen(), options.getClauseText());

        // Webview title style
        configureWebview(builder, options.getPrivacyWebViewRes());
    }

    void configureHeader(UiStyle.Builder builder) {
        // The header's top and bottom offsets both take headerStyle.marginTop.
        builder.setHeaderTextSize(headerStyle.textSize, true)
                .setHeaderTextColor(headerStyle.textColor)
                .setHeaderOffsetY(headerStyle.marginTop)
                .setHeaderBottomOffsetY(headerStyle.marginTop);
    }

    void configureBackground(UiStyle.Builder builder) {
        builder
                .setLoginTextColor(backgroundStyle.textColor)

                // Logo setting
                .setLogoImage(logoStyle.image)
                .setLoginText(backgroundStyle.text, backgroundStyle.textColor, backgroundStyle.textSize, false)
                .setLogoOffsetY(logoStyle.offsetY)
                .setLogoBottomOffsetY(logoStyle.offsetY)
                .setLogoSize(-1, logoStyle.height)
                .setLogoMargin(logoStyle.marginLeft + backgroundStyle.marginLeft, logoStyle.marginRight + backgroundStyle.marginRight);
    }

    public UiStyle.Builder setupNavigation(final Activity activity, final AuthPageConfig2 options) {
        ViewGroup content = activity.findViewById(ResHelper.getViewId("ct_account_extend_view_container"));
        if (content != null) {
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                // Puts the container below the logo: offsetY + height + 24 dp, for example 40 + 80
                // + 24 = 144 dp, converted to px. This only applies when the layout params carry
                // margins.
                mlp.topMargin = DimensionUtils.dpToPx(logoStyle.offsetY + logoStyle.height + 24);

                content.setLayoutParams(mlp);
            }
        }

        View returnView = activity.findViewById(ResHelper.getViewId("ct_account_nav_return"));
        if (returnView != null) {
            returnView.setClickable(true);
            returnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CmccLogin.createAuthClient().getSdk();
                }
            });
        }

        // Binds the custom views from options inside the container found above.
        ClickBinder.bindClickViews(content, options.getCustomViews());

        return builder;
    }

    void configurePrivacy(UiStyle.Builder builder, boolean fullScreen, PrivacyNotice sequence) {
        builder.setCheckedImage(privacyStyle.imgChecked)
                .setUncheckedImage(privacyStyle.imgUnchecked)
                .setCheckBoxImages(privacyStyle.imgChecked, privacyStyle.imgUnchecked, 16, 16)
                .setFullScreen(fullScreen);

        // setTerms must run before the getTermName and getTermUrl reads that follow, which ask for
        // terms at indexes 0 to 3.
        checkboxStyle.setTerms(sequence);
        builder.setPrivacyClauses(checkboxStyle.text,
                checkboxStyle.getTermName(0), checkboxStyle.getTermUrl(0),
                checkboxStyle.getTermName(1), checkboxStyle.getTermUrl(1),
                checkboxStyle.getTermName(2), checkboxStyle.getTermUrl(2),
                checkboxStyle.getTermName(3), checkboxStyle.getTermUrl(3))
                .setPrivacyTextStyle(checkboxStyle.textSize, checkboxStyle.textColor, checkboxStyle.getOpColor(), false, false)
                .setClauseColors(checkboxStyle.textColor, checkboxStyle.getApColor());
        // The checkbox is a fixed 16x16 and starts unchecked; the unchecked tip text comes from a
        // string resource.
        builder.setCheckBoxSize(16, 16)
                .setPrivacyOffsetY(24)
                .setPrivacyMargin(0)
                .setCheckTipText(ResHelper.getString(ResHelper.getStringId("cmsdk_privacy_unchecked_toast")))
                .setPrivacyChecked(false);
    }

    void configureWebview(UiStyle.Builder builder, int layoutRes) {
        // Parses the title style from its own resource, which is separate from the one configure
        // uses.
        webviewStyle.parseSafely(layoutRes);
        builder.setWebTitleLayout(ResHelper.getLayoutId("umcsdk_title_layout"), "ct_account_webview_return")
                .setWebTitleTextSize(webviewStyle.titleTextSize)
                .setWebTitleTextColor(webviewStyle.titleTextColor);
    }

    void configureLoading(UiStyle.Builder builder) {
        builder.setLoadingCallback(new ActionCallback() {
            // Kept on the callback object so onClose dismisses the same dialog that onOpen
            // created.
            CmProgressDialog dialog;

            @Override
            public void onOpen(Context context, JSONObject args) {
                dialog = new CmProgressDialog(context, loadingStyle.dialogTheme);
                dialog.show();
            }

            @Override
            public void onClose(Context context, JSONObject args) {
                // Reset to null after dismissing, so a repeated onClose does nothing.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }
}
