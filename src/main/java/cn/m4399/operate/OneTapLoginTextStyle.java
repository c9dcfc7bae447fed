/*
 * Collects the margins, text, size and color of the one-tap login label from layout attributes.
 * acceptAttr limits parsing to the view with id "ct_account_login_text", and onAttribute stores
 * each recognized attribute name in its field. Fields for attributes that never arrive stay 0 or
 * null.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

final class OneTapLoginTextStyle extends ResAttrParser {
    int marginLeft, marginRight, textSize;
    String text;
    int textColor;

    @Override
    public boolean acceptAttr(int viewId) {
        // The view id is looked up by name on every call, so the match follows the resource ids of
        // the running build.
        return ResHelper.getViewId("ct_account_login_text") == viewId;
    }

    @Override
    void onAttribute(String name, String value, int resId) {
        // Names are compared exactly, so any attribute not listed here is ignored.
        if ("layout_marginLeft".equals(name)) {
            this.marginLeft = parseDip(value, 10);
        }
        else if ("layout_marginRight".equals(name)) {
            this.marginRight = parseDip(value, 10);
        }
        else if ("text".equals(name)) {
            // The second argument is the string resource id looked up by name, passed to
            // parseResString together with the raw value.
            this.text = parseResString(value, ResHelper.getStringId("ct_account_label_login_one_tap"));
        }
        else if ("textSize".equals(name)) {
            this.textSize = parseSp(value, 16);
        }
        else if ("textColor".equals(name)) {
            // 0xffffffff as an ARGB int is fully opaque white.
            this.textColor = parseColor(value, 0xffffffff);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return new StringBuilder("$classname{")
                .append(", marginLeft=").append(marginLeft)
                .append(", marginRight=").append(marginRight)
                .append(", text='").append(text).append('\'')
                .append(", textColor=").append(textColor)
                .append('}')
                .toString();
    }
}
