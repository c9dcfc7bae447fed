package cn.m4399.operate;

/**
 * The login loading view's "theme" attribute: the theme of the loading dialog.
 */
final class LoadingStyle extends ResAttrParser {
    int dialogTheme;

    @Override
    boolean acceptAttr(int id) {
        return ResHelper.getViewId("ct_account_login_loading") == id;
    }

    @Override
    void onAttribute(String name, String value, int resId) {
        if ("theme".equals(name)) {
            dialogTheme = resId;
        }
    }
}
