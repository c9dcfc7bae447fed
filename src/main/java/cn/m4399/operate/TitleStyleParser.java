/*
 * Reads the title view's text size and colour from a layout. They start at 17 and black and change
 * only for the attributes it finds.
 */
package cn.m4399.operate;

import android.graphics.Color;

/**
 * The title's text size and colour in the clause web page's layout.
 */
final class TitleStyleParser extends ResAttrParser {
    int titleTextSize = 17;
    int titleTextColor = Color.BLACK;

    @Override
    boolean acceptAttr(int id) {
        // The id is looked up by name on each call and compared with the tag's id.
        return ResHelper.getViewId("ct_account_webview_title") == id;
    }

    @Override
    void onAttribute(String name, String value, int resId) {
        if ("textSize".equals(name)) {
            titleTextSize = parseSp(value, titleTextSize);
        } else if ("textColor".equals(name)) {
            titleTextColor = parseColor(value, titleTextColor);
        }
    }

    /**
     * StyleParser.parse catches every Throwable, so a bad layout leaves the defaults in place.
     */
    void parseSafely(int layoutId) {
        new StyleParser().parse(layoutId, new ResAttrParser[]{this});
    }
}
