/*
 * Collects the text and styling for a privacy notice line. onAttribute fills the text size, text
 * color and a tag color from parsed attributes, and setTerms builds the display text from a
 * PrivacyNotice while recording link items and their colors. The color getters fall back to the
 * parsed tag color while an item color is still the sentinel default, so item colors are used only
 * after setTerms has run. The term lookups by index read the links gathered in setTerms.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 富文本属性解析，移动无感本机号认证专用。
 */
class CmPrivacyAttr extends ResAttrParser {
    /**
     * Sentinel for "no item supplied a color". getOpColor and getApColor compare against it to
     * fall back to tagColor.
     */
    private static final int DEFAULT_COLOR = 17170445;
    String text;
    int textSize;
    int textColor;
    /**
     * Holds only non-operator PrivacyLink items, in notice order. An index here counts positions
     * among these links, not among all items. Entries are appended and never cleared.
     */
    private final List<PrivacyNotice.PrivacyLink> termList = new ArrayList<>();
    private int opColor = DEFAULT_COLOR;
    private int tagColor;
    private int apColor = DEFAULT_COLOR;


    @Override
    boolean acceptAttr(int tag) {
        // Only attributes of the view whose id resolves from "ct_auth_privacy_text" reach
        // onAttribute.
        return ResHelper.getViewId("ct_auth_privacy_text") == tag;
    }

    @Override
    void onAttribute(String tag, String value, int index) {
        if ("textColor".equals(tag)) {
            // The second argument is the fallback handed to the parser: 0x66000000 for the text
            // color, 12 for the size and 0xFF0090FF for the tag color.
            textColor = ResAttrParser.parseColor(value, 0x66000000);
        } else if ("textSize".equals(tag)) {
            textSize = ResAttrParser.parseSp(value, 12);
        } else if ("tag".equals(tag)) {
            tagColor = ResAttrParser.parseColor(value, 0xFF0090FF);
        }
    }

    public void setTerms(PrivacyNotice terms) {
        PrivacyNotice.PrivacyItem[] itemList = terms.getItems();
        String[] linkTexts = new String[itemList.length];

        // Each item yields one format argument: a fixed placeholder string for an operator item,
        // or the item's name otherwise. When several items of one kind carry colors, the last
        // one's color is kept.
        for (int i = 0; i < itemList.length; i++) {
            PrivacyNotice.PrivacyItem item = itemList[i];
            boolean isOperator = item instanceof PrivacyNotice.OperatorPrivacyItem;
            linkTexts[i] = isOperator ? "$$\u8fd0\u8425\u5546\u6761\u6b3e$$" : item.getName();

            if (isOperator) {
                opColor = item.getColor();
            } else if (item instanceof PrivacyNotice.PrivacyLink) {
                apColor = item.getColor();
                termList.add((PrivacyNotice.PrivacyLink) item);
            }
        }

        // An explicit text takes precedence over the string resource. The arguments fill format
        // specifiers in item order, so a text such as "%1$s and %2$s" with two items gets the
        // first and second argument.
        if (terms.getText() != null) {
            text = String.format(terms.getText(), (Object[]) linkTexts);
        } else {
            text = ResHelper.getFormattedStringById(terms.getTextResId(), linkTexts);
        }
    }

    int getOpColor() {
        // Returns tagColor when no operator item set a color, or when the item's color equals the
        // sentinel value.
        return opColor == DEFAULT_COLOR ? tagColor : opColor;
    }

    int getApColor() {
        return apColor == DEFAULT_COLOR ? tagColor : apColor;
    }

    String getTermName(int index) {
        // Any index outside the list, including -1, yields "" instead of throwing.
        return index > -1 && index < termList.size() ? termList.get(index).getName() : "";
    }

    String getTermUrl(int index) {
        return index > -1 && index < termList.size() ? termList.get(index).getUrl() : "";
    }

    @NonNull
    @Override
    public String toString() {
        return "CmPrivacyAttr{" +
                "text='" + text + '\'' +
                ", textSize=" + textSize +
                ", textColor=" + textColor +
                ", opColor=" + opColor +
                ", tagColor=" + tagColor +
                ", apColor=" + apColor +
                ", privacyPairs=" + Arrays.toString(termList.toArray()) +
                '}';
    }
}
