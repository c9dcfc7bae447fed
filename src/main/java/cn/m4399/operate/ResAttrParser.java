/*
 * Base class for parsers that walk the attributes of an XML resource element and turn their string
 * values into dip, sp, text and color values. parseAttributes passes each attribute's name, raw
 * value and resource id to the subclass's onAttribute. The static helpers resolve "@<id>"
 * references through resources and return the caller's default for unrecognized forms or on any
 * failure. The screen height in dp is computed once, when the class is initialized.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.DisplayMetrics;

abstract class ResAttrParser {

    /**
     * Set once at class initialization; for example, 2400 px at density 3.0 gives 800.
     */
    protected static int screenHeightDp = getScreenHeightDp();

    // 回调入口
    abstract void onAttribute(final String name, final String value, final int id);

    abstract boolean acceptAttr(final int id);

    void parseAttributes(final XmlResourceParser parser) {

        // getAttributeResourceValue gives 0 when an attribute is not a resource reference.
        // acceptAttr is not consulted in this loop.
        final int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            onAttribute(
                    parser.getAttributeName(i),
                    parser.getAttributeValue(i),
                    parser.getAttributeResourceValue(i, 0));
        }
    }

    /**
     * "12.5dip" becomes 12, since the cast truncates. "@<id>" reads a dimension resource,
     * converted to dip with the screen density. Any other form, a null value or a parse failure
     * returns def.
     */
    static int parseDip(final String value, final int def) {
        try {
            if (value.endsWith("dip")) {
                final float dip = Float.parseFloat(value.replace("dip", ""));
                return (int) dip;
            } else if (value.startsWith("@")) {
                final int px = ResHelper.getDimenPixelOffset(Integer.parseInt(value.replace("@", "")));
                return DimensionUtils.pxToDp(px);
            } else {
                return def;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return def;
        }
    }

    /**
     * Follows the same rules as parseDip but with an "sp" suffix; for example, "14.9sp" gives 14,
     * and "@<id>" converts the dimension's pixels to sp.
     */
    static int parseSp(final String value, final int def) {
        try {
            if (value.endsWith("sp")) {
                final float sp = Float.parseFloat(value.replace("sp", ""));
                return (int) sp;
            } else if (value.startsWith("@")) {
                final int px = ResHelper.getDimenPixelOffset(Integer.parseInt(value.replace("@", "")));
                return DimensionUtils.pxToSp(px);
            } else {
                return def;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return def;
        }
    }

    static String parseResString(final String value, final int def) {
        try {
            if (value.startsWith("@")) {
                return ResHelper.getString(Integer.parseInt(value.replace("@", "")));
            } else {
                return value;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return ResHelper.getString(def);
        }
    }

    /**
     * Accepts "@<id>" color resources or any string that Color.parseColor understands, such as
     * "#FF0000" or "#80FF0000". Anything else, including null, returns def.
     */
    static int parseColor(final String value, final int def) {
        try {
            if (value.startsWith("@")) {
                final int rid = Integer.parseInt(value.replace("@", ""));
                return ResHelper.getResources().getColor(rid);
            } else {
                return Color.parseColor(value);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return def;
        }
    }

    static int getScreenHeightDp() {
        final DisplayMetrics dm = ResHelper.getResources().getDisplayMetrics();

        // The cast truncates; for example, 1000 px at density 2.75 is 363.6, which gives 363.
        return (int) (dm.heightPixels / dm.density);
    }

    /**
     * def is returned when no resource exists for the id.
     */
    static String getResourceName(final int id, final String def) {
        try {
            return ResHelper.getResources().getResourceEntryName(id);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return def;
        }
    }
}
