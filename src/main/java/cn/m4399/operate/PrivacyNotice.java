package cn.m4399.operate;

import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import cn.m4399.operate.account.onekey.main.MNC;

/**
 * PrivacyNotice holds the notice text and the protocol items shown with it.
 */
public class PrivacyNotice {

    /**
     * The notice as plain text.
     */
    private String text;

    /**
     * The notice as a string resource.
     */
    @StringRes
    private int textResId;

    /**
     * The privacy protocols, or other protocols.
     */
    private PrivacyItem[] items;

    /**
     * Construct the notice with plain text.
     *
     * @param text  The plain text.
     * @param items The links.
     */
    public PrivacyNotice(String text, PrivacyItem... items) {
        this.items = new PrivacyItem[0];
        this.text = text;
        if (items != null) {
            this.items = items;
        }
    }

    /**
     * Construct the notice with a string resource.
     *
     * @param textResId The string resource id.
     * @param items     The links.
     */
    public PrivacyNotice(@StringRes int textResId, PrivacyItem... items) {
        this.items = new PrivacyItem[0];
        this.textResId = textResId;
        if (items != null) {
            this.items = items;
        }
    }

    // Format String with '{0}', '{1}'
    private static String formatRes(int resId, Object... params) {
        return ResHelper.getFormattedStringById(resId, params);
    }

    private static int resolveColor(@ColorRes int resId) {
        return resId == 0 ? 0 : ResHelper.getColor(resId);
    }

    /**
     * Verify whether the notice contains an operator item, if it has any items.
     *
     * @return 0 for successful validation, or error string id for diagnose.
     */
    public final int validate() {
        if (items.length == 0) {
            return 0;
        }

        for (PrivacyItem it : items) {
            if (it instanceof PrivacyNotice.OperatorPrivacyItem) {
                return 0;
            }
        }
        return ResHelper.getStringId("m4399_login_error_no_operator_privacy");
    }

    public String getText() {
        return text;
    }

    public int getTextResId() {
        return textResId;
    }

    public PrivacyItem[] getItems() {
        return items;
    }

    /**
     * For protocols or other items without a url.
     */
    public static class PrivacyItem {

        protected final String name;
        protected final int color;

        public PrivacyItem(String name, int color) {
            this.name = name;
            this.color = color;
        }

        public PrivacyItem(@StringRes int nameResId, @ColorRes int colorResId) {
            this.name = PrivacyNotice.formatRes(nameResId);
            this.color = PrivacyNotice.resolveColor(colorResId);
        }

        public String getName() {
            return name;
        }

        public int getColor() {
            return color;
        }
    }

    /**
     * For protocols with a url.
     */
    public static class PrivacyLink extends PrivacyItem {

        protected final String url;

        public PrivacyLink(String name, int color, String url) {
            super(name, color);
            this.url = url;
        }

        public PrivacyLink(
                @StringRes int nameResId, @ColorRes int colorResId,
                @StringRes int urlResId) {
            super(nameResId, colorResId);
            this.url = PrivacyNotice.formatRes(urlResId);
        }

        public String getUrl() {
            return url;
        }

        @Override
        @NonNull
        public String toString() {
            return "Privacy{"
                    + "name='"
                    + name
                    + '\''
                    + ", url='"
                    + url
                    + '\''
                    + '}';
        }
    }

    /**
     * The protocol of the current operator; its name and url are taken from {@link MNC#current()}.
     */
    public static class OperatorPrivacyItem extends PrivacyLink {

        /**
         * Name format: The Operator Protocol, '{0}' will be replaced by current operator.
         *
         * @param color The color resource of the protocol item.
         */
        public OperatorPrivacyItem(@ColorRes int color) {
            super("", PrivacyNotice.resolveColor(color), "");
        }

        @Override
        public String getName() {
            return PrivacyNotice.formatRes(
                    ResHelper.getStringId("ct_account_fmt_link_privacy_span"),
                    PrivacyNotice.formatRes(MNC.current().displayName()));
        }

        @Override
        public String getUrl() {
            return PrivacyNotice.formatRes(MNC.current().privacyProtocol());
        }
    }
}
