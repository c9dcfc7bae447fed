/*
 * Reads the text size and color for the ct_account_insensitive_phone view from parsed resource
 * attributes, and fixes a top margin of a quarter of screenHeightDp.
 */
package cn.m4399.operate;

import android.graphics.Color;
import android.support.annotation.NonNull;

/**
 * This class includes key attributes to the number part.
 */
final class TextStyle extends ResAttrParser {
    /**
     * Shifting right by 2 divides by 4, so a screenHeightDp of 800 gives 200.
     */
    final int marginTop = screenHeightDp >> 2;
    int textSize;
    int textColor;

    @Override
    public boolean acceptAttr(int viewId) {
        return ResHelper.getViewId("ct_account_insensitive_phone") == viewId;
    }

    @Override
    void onAttribute(String attr, String raw, int value) {
        if ("textSize".equals(attr)) {
            // Passes 20 sp to parseSp and black to parseColor as the default values.
            textSize = parseSp(raw, 20);
        } else if ("textColor".equals(attr)) {
            textColor = parseColor(raw, Color.BLACK);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "$classname{" +
                "textSize=" + textSize +
                ", textColor=" + textColor +
                ", marginTop=" + marginTop +
                '}';
    }
}
