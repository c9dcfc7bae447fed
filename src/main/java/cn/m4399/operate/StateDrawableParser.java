/*
 * Reads a state-list drawable XML resource and records the drawable names for the checked and
 * unchecked states. parseStates walks every start tag and sorts it by its state_checked value,
 * "true" or "false", and resolves its drawable attribute to a resource name. A tag without
 * state_checked is ignored. Any failure resets both names to the given defaults.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

class StateDrawableParser {
    String uncheckedDrawable;
    String checkedDrawable;

    private String getCheckedState(XmlResourceParser parser) {
        for (int i = 0, size = parser.getAttributeCount(); i < size; i++) {
            if ("state_checked".equals(parser.getAttributeName(i))) {
                return parser.getAttributeValue(i);
            }
        }
        // An empty result matches neither "true" nor "false", so such tags are skipped.
        return "";
    }

    private String getDrawable(XmlResourceParser parser, String defDrawable) {
        for (int i = 0, size = parser.getAttributeCount(); i < size; i++) {
            if ("drawable".equals(parser.getAttributeName(i))) {
                // A drawable attribute that is not a resource reference yields 0, which is passed
                // to getResourceName along with the default.
                int resId = parser.getAttributeResourceValue(i, 0);
                return ResAttrParser.getResourceName(resId, defDrawable);
            }
        }
        return defDrawable;
    }

    void parseStates(int xmlId, String uncheckedDefault, String checkedDefault) {
        XmlResourceParser parser = null;
        try {
            parser = ResHelper.getResources().getXml(xmlId);

            // Later matching items overwrite earlier ones. If no item matches a state, its field
            // keeps its previous value, which is null on first use.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String state = getCheckedState(parser);
                    if ("false".equals(state)) {
                        uncheckedDrawable = getDrawable(parser, uncheckedDefault);
                    } else if ("true".equals(state)) {
                        checkedDrawable = getDrawable(parser, checkedDefault);
                    }
                }

                parser.next();
            }

        } catch (Throwable e) {
            e.printStackTrace();
            // The reset also discards values parsed before the failure.
            uncheckedDrawable = uncheckedDefault;
            checkedDrawable = checkedDefault;
        } finally {
            // The parser is closed on both success and failure.
            if (parser != null) {
                parser.close();
            }
        }
    }
}
