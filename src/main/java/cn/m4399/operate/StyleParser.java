/*
 * Walks a layout's XML events from start to end. At each start tag it takes the resource value of
 * the attribute named "id" and calls parseAttributes on every parser that accepts it. Any error is
 * printed and stops the walk, and the XML parser is closed in every case.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a layout's XML and hands each view's attributes to the parsers that take its id.
 */
class StyleParser {

    void parse(int layoutId, ResAttrParser[] parsers) {
        XmlResourceParser xml = null;
        try {
            xml = ResHelper.getResources().getLayout(layoutId);
            while (xml.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlPullParser.START_TAG) {
                    // A tag with no id keeps 0 and goes to no parser.
                    int id = 0;
                    for (int i = 0; i < xml.getAttributeCount(); i++) {
                        if ("id".equals(xml.getAttributeName(i))) {
                            id = xml.getAttributeResourceValue(i, 0);
                        }
                    }
                    for (ResAttrParser parser : parsers) {
                        if (id != 0 && parser.acceptAttr(id)) {
                            parser.parseAttributes(xml);
                        }
                    }
                }
                xml.next();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Null when getLayout threw.
            if (xml != null) {
                xml.close();
            }
        }
    }
}
