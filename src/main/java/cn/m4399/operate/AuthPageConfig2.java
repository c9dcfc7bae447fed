/*
 * Collects the settings for the one-key auth page: layout, theme, app name, logo size and offset,
 * full-screen mode, privacy dialog and web view layouts, extra clickable views, and the clause
 * text. Each setter stores one value and returns this, so calls can be chained in any order, and
 * the getters hand the values back to whatever builds the page. Layout and string defaults are
 * looked up by resource name when the object is created. The clause text is built lazily on first
 * read.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;

import java.util.Map;

public class AuthPageConfig2 extends BaseConfigBuilder {
    /**
     * Stays 0 unless setThemeRes is called; no default theme is resolved here.
     */
    private int themeRes;
    private int authActivityRes = ResHelper.getLayoutId("ct_account_auth_activity");
    private int appNameRes = ResHelper.getStringId("ct_account_default_app_name");
    private String appName;

    /**
     * Offsets and logo size are taken in dp, per the setter parameter names, and default to 0.
     */
    private int offsetX;
    private int offsetY;
    private int logoWidth;
    private int logoHeight;
    private boolean fullScreen = false;

    private PrivacyNotice clauseText;

    private int privacyDialogRes = ResHelper.getLayoutId("ct_account_privacy_dialog");

    private int privacyWebViewRes = ResHelper.getLayoutId("ct_account_privacy_webview_activity");

    /**
     * Null until setCustomViews is called; hasNoCustomViews treats null and an empty array alike.
     */
    private CustomViewItem[] customViews;

    public AuthPageConfig2() {

    }

    /**
     * Pairs a view id in the auth layout with the listener to attach to it; both fields are fixed
     * at construction.
     */
    public static final class CustomViewItem {
        public final int viewId;
        public final View.OnClickListener clickListener;

        public CustomViewItem(int viewId, View.OnClickListener clickListener) {
            this.viewId = viewId;
            this.clickListener = clickListener;
        }

    }

    public AuthPageConfig2 setThemeRes(int themeRes) {
        this.themeRes = themeRes;

        return this;
    }

    public AuthPageConfig2 setAppNameRes(int appNameRes) {
        this.appNameRes = appNameRes;

        return this;
    }

    public AuthPageConfig2 setAppName(String appName) {
        this.appName = appName;

        return this;
    }

    public AuthPageConfig2 setAuthActivityRes(int resId) {
        this.authActivityRes = resId;

        return this;
    }

    public AuthPageConfig2 setOffset(int dpX, int dpY) {
        this.offsetX = dpX;
        this.offsetY = dpY;

        return this;
    }

    public AuthPageConfig2 setLogoSize(int dpW, int dpH) {
        this.logoWidth = dpW;
        this.logoHeight = dpH;

        return this;
    }

    public AuthPageConfig2 setFullScreen(boolean fullScreenMode) {
        this.fullScreen = fullScreenMode;

        return this;
    }

    public AuthPageConfig2 setPrivacyDialogRes(int resId) {
        this.privacyDialogRes = resId;

        return this;
    }

    public AuthPageConfig2 setPrivacyWebViewRes(int resId) {
        this.privacyWebViewRes = resId;

        return this;
    }

    /**
     * Stores the varargs array itself, so a call with no arguments leaves an empty array, not
     * null.
     */
    public AuthPageConfig2 setCustomViews(CustomViewItem... items) {
        this.customViews = items;

        return this;
    }

    public AuthPageConfig2 setClauseText(PrivacyNotice clauseText) {
        this.clauseText = clauseText;

        return this;
    }

    /**
     * Overridden only to narrow the return type, so property calls can sit in the same chain as
     * the setters above.
     */
    @Override
    public AuthPageConfig2 setProperty(String key, String value) {
        super.setProperty(key, value);
        return this;
    }

    @Override
    public AuthPageConfig2 setProperties(Map<String, String> properties) {
        super.setProperties(properties);
        return this;
    }

    public int getAppNameRes() {
        return this.appNameRes;
    }

    public String getAppName() {
        return this.appName;
    }

    public int getThemeRes() {
        return this.themeRes;
    }

    public int getAuthActivityRes() {
        return this.authActivityRes;
    }

    public int getOffsetX() {
        return this.offsetX;
    }

    public int getOffsetY() {
        return this.offsetY;
    }

    public int getLogoWidth() {
        return this.logoWidth;
    }

    public int getLogoHeight() {
        return this.logoHeight;
    }

    public boolean isFullScreen() {
        return this.fullScreen;
    }

    public int getPrivacyDialogRes() {
        return this.privacyDialogRes;
    }

    public int getPrivacyWebViewRes() {
        return privacyWebViewRes;
    }

    public CustomViewItem[] getCustomViews() {
        return this.customViews;
    }

    public boolean hasNoCustomViews() {
        return customViews == null || customViews.length <= 0;
    }

    /**
     * Builds the default notice on the first call and keeps it, so setAppName or setAppNameRes
     * called after that no longer changes the text. The default holds an operator item and an app
     * item, each with 0, under the link format string.
     */
    public PrivacyNotice getClauseText() {
        if (clauseText == null) {
            // An explicit name wins unless it is null or empty; otherwise the string from
            // appNameRes is used, e.g. setAppName("") falls back to the resource.
            String appName = TextUtils.isEmpty(this.appName) ? ResHelper.getString(appNameRes) : this.appName;
            int activityId = ResHelper.getStringId("ct_account_fmt_link_privacy_activity");
            clauseText = new PrivacyNotice(activityId,
                    new PrivacyNotice.OperatorPrivacyItem(0),
                    new PrivacyNotice.PrivacyItem(appName, 0)
            );
        }

        return clauseText;
    }

}
