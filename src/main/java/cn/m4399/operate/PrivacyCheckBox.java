/*
 * Gathers the size and state images of the privacy check box from the attributes of the one view
 * that acceptAttr matches by id. Width and height go through parseDip with 14 as its second
 * argument. For the button attribute, its resource is handed to StateDrawableParser, and the
 * unchecked and checked drawable names are copied out. Any other key leaves the fields untouched,
 * so unset fields stay 0 or null.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

/**
 * The attribute parser of the privacy check box.
 */
final class PrivacyCheckBox extends ResAttrParser {
    int width;
    int height;
    String imgUnchecked;
    String imgChecked;

    @Override
    boolean acceptAttr(int view) {
        return ResHelper.getViewId("ct_auth_privacy_checkbox") == view;
    }

    @Override
    void onAttribute(String key, String value, int resId) {
        if ("layout_width".equals(key)) {
            width = parseDip(value, 14);
        } else if ("layout_height".equals(key)) {
            height = parseDip(value, 14);
        } else if ("button".equals(key)) {
            StateDrawableParser scb = new StateDrawableParser();
            scb.parseStates(resId, "ct_account_auth_privacy_uncheck", "ct_account_auth_privacy_checked");

            imgUnchecked = scb.uncheckedDrawable;
            imgChecked = scb.checkedDrawable;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "PrivacyCheckBox{" +
                "width=" + width +
                ", height=" + height +
                ", imgUnchecked='" + imgUnchecked + '\'' +
                ", imgChecked='" + imgChecked + '\'' +
                '}';
    }
}
