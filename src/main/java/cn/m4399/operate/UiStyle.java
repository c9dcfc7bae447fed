/*
 * Holds fixed title-bar and clause defaults, plus a Builder that turns auth page settings into a
 * ready View. The setters store only the values getView reads; the others return the builder
 * without keeping anything. getView inflates the layout given to setAuthLayoutId. It fills in the
 * masked number, logo, login text and coloured privacy text. It then wires the login button to
 * GenAuthnHelper.loginOnPage behind the privacy checkbox.
 */
package cn.m4399.operate;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmic.gen.sdk.auth.GenAuthnHelper;

/**
 * Style of the China Mobile auth page.
 */
public final class UiStyle {
    /**
     * Colours are ARGB ints with alpha 0xFF.
     */
    private final int navColor = 0xFF0086D0;
    private final int navTextColor = 0xFFFFFFFF;
    private final int navTextSize = 17;
    private final int navReturnImgWidth = 20;
    private final int navReturnImgHeight = 20;
    private final int clauseColor = 0xFF0086D0;

    /**
     * The SDK's default title bar and clause colours, used by its own pages (UiHelper).
     */
    public int getNavColor() {
        return navColor;
    }

    public int getNavTextColor() {
        return navTextColor;
    }

    public int getNavTextSize() {
        return navTextSize;
    }

    public int getNavReturnImgWidth() {
        return navReturnImgWidth;
    }

    public int getNavReturnImgHeight() {
        return navReturnImgHeight;
    }

    public int getClauseColor() {
        return clauseColor;
    }

    /**
     * Builds the page's content from the auth layout. Parts the layout itself fixes (bars, offsets,
     * sizes, margins, the clause web page's title, the loading dialog) are the SDK's own drawing and
     * are not redrawn.
     */
    public static class Builder {
        /**
         * Stays 0 until setAuthLayoutId is called; getView inflates whatever id is set.
         */
        private int authLayoutId;
        private int headerTextSize;
        private int headerTextColor;
        /**
         * A drawable name resolved when getView runs; null keeps the layout's own logo.
         */
        private String logoImage;
        private String loginText;
        /**
         * Ints that are never set stay 0, and getView applies them as they are: size 0 and colour
         * 0, which is transparent.
         */
        private int loginTextColor;
        private int loginTextSize;
        private String privacyText;
        /**
         * Null until setPrivacyClauses is called. buildPrivacy reads both this and privacyText
         * without a check, so that setter must run before getView.
         */
        private String[] clauseNames;
        private int privacyTextSize;
        private int privacyTextColor;
        private int operatorClauseColor;
        private int clauseColor;
        private String checkTipText;
        /**
         * False by default, so the box starts unticked unless set.
         */
        private boolean privacyChecked;

        public Builder setAuthLayoutId(int layoutId) {
            authLayoutId = layoutId;
            return this;
        }

        /**
         * The value is dropped, as in every setter here that only returns this.
         */
        public Builder setFitsSystemWindows(boolean fits) {
            return this;
        }

        public Builder setBackButtonEnabled(boolean enabled) {
            return this;
        }

        public Builder setThemeId(int themeId) {
            return this;
        }

        public Builder setStatusBar(int color, boolean lightText) {
            return this;
        }

        /**
         * bold is not stored.
         */
        public Builder setHeaderTextSize(int size, boolean bold) {
            headerTextSize = size;
            return this;
        }

        public Builder setHeaderTextColor(int color) {
            headerTextColor = color;
            return this;
        }

        public Builder setHeaderOffsetY(int offsetY) {
            return this;
        }

        public Builder setHeaderBottomOffsetY(int offsetY) {
            return this;
        }

        /**
         * Shares loginTextColor with setLoginText, so whichever runs last wins.
         */
        public Builder setLoginTextColor(int color) {
            loginTextColor = color;
            return this;
        }

        /**
         * bold is not stored.
         */
        public Builder setLoginText(String text, int color, int size, boolean bold) {
            loginText = text;
            loginTextColor = color;
            loginTextSize = size;
            return this;
        }

        public Builder setLogoImage(String drawableName) {
            logoImage = drawableName;
            return this;
        }

        public Builder setLogoOffsetY(int offsetY) {
            return this;
        }

        public Builder setLogoBottomOffsetY(int offsetY) {
            return this;
        }

        public Builder setLogoSize(int width, int height) {
            return this;
        }

        public Builder setLogoMargin(int left, int right) {
            return this;
        }

        public Builder setCheckedImage(String drawableName) {
            return this;
        }

        public Builder setUncheckedImage(String drawableName) {
            return this;
        }

        public Builder setCheckBoxImages(String checked, String unchecked, int width, int height) {
            return this;
        }

        public Builder setCheckBoxSize(int width, int height) {
            return this;
        }

        public Builder setFullScreen(boolean fullScreen) {
            return this;
        }

        /**
         * The text and up to four clauses (name, url); "$$...$$" in the text stands for the
         * operator's clause.
         */
        public Builder setPrivacyClauses(String text, String name1, String url1, String name2, String url2,
                                         String name3, String url3, String name4, String url4) {
            // The urls are not kept; only the names are, so they can be coloured in the text.
            privacyText = text;
            clauseNames = new String[]{name1, name2, name3, name4};
            return this;
        }

        /**
         * bold and center are not stored. setClauseColors also writes privacyTextColor, so the
         * later call wins.
         */
        public Builder setPrivacyTextStyle(int size, int color, int operatorColor, boolean bold, boolean center) {
            privacyTextSize = size;
            privacyTextColor = color;
            operatorClauseColor = operatorColor;
            return this;
        }

        public Builder setClauseColors(int baseColor, int color) {
            privacyTextColor = baseColor;
            // clauseColor colours the named clauses, and operatorClauseColor colours only the
            // operator's clause.
            clauseColor = color;
            return this;
        }

        public Builder setPrivacyOffsetY(int offsetY) {
            return this;
        }

        public Builder setPrivacyMargin(int margin) {
            return this;
        }

        public Builder setCheckTipText(String text) {
            checkTipText = text;
            return this;
        }

        public Builder setPrivacyChecked(boolean checked) {
            privacyChecked = checked;
            return this;
        }

        public Builder setWebTitleLayout(int layoutId, String returnViewName) {
            return this;
        }

        public Builder setWebTitleTextSize(int size) {
            return this;
        }

        public Builder setWebTitleTextColor(int color) {
            return this;
        }

        public Builder setLoadingCallback(ActionCallback callback) {
            return this;
        }

        private CharSequence buildPrivacy() {
            // The operator clause's name as PrivacyNotice gives it.
            String operatorClause = new PrivacyNotice.OperatorPrivacyItem(0).getName();
            // Every $$...$$ run becomes that name. With name N, "Agree $$x$$ and Terms" becomes
            // "Agree N and Terms". The name is regex replacement text, so a $ or a backslash in it
            // is treated specially.
            String text = privacyText.replaceAll("\\$\\$[^$]*\\$\\$", operatorClause);
            SpannableString span = new SpannableString(text);
            // Only the first match of the name is coloured. If the text has neither a marker nor
            // the name, indexOf gives -1 and setSpan throws.
            int start = text.indexOf(operatorClause);
            span.setSpan(new ForegroundColorSpan(operatorClauseColor), start, start + operatorClause.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Each clause name colours only its first match. Empty names and names that are not
            // found are skipped, and a null name throws at isEmpty.
            for (String name : clauseNames) {
                start = name.isEmpty() ? -1 : text.indexOf(name);
                if (start >= 0) {
                    span.setSpan(new ForegroundColorSpan(clauseColor), start, start + name.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return span;
        }

        /**
         * The page's content: the masked number, logo, login button and privacy box; login goes on
         * only with the box ticked.
         */
        public View getView() {
            // Each findViewById below expects the layout to contain the named view.
            View view = AppContext.inflate(authLayoutId);
            TextView phone = (TextView) view.findViewById(ResHelper.getViewId("ct_account_insensitive_phone"));
            // Reads the masked number from CmLoginHelper at the moment getView runs.
            phone.setText(CmLoginHelper.getInstance().securityPhone);
            // setTextSize takes sp, so a headerTextSize of 17 shows as 17 sp.
            phone.setTextSize(headerTextSize);
            phone.setTextColor(headerTextColor);
            if (logoImage != null) {
                ((ImageView) view.findViewById(ResHelper.getViewId("ct_account_app_logo")))
                        .setImageResource(ResHelper.getDrawableId(logoImage));
            }
            TextView login = (TextView) view.findViewById(ResHelper.getViewId("ct_account_login_text"));
            login.setText(loginText);
            login.setTextColor(loginTextColor);
            login.setTextSize(loginTextSize);
            TextView privacy = (TextView) view.findViewById(ResHelper.getViewId("ct_auth_privacy_text"));
            privacy.setText(buildPrivacy());
            privacy.setTextSize(privacyTextSize);
            privacy.setTextColor(privacyTextColor);
            // Final so the click listener can read it.
            final CheckBox box = (CheckBox) view.findViewById(ResHelper.getViewId("ct_auth_privacy_checkbox"));
            box.setChecked(privacyChecked);
            // The box is read at click time, so a tick made after getView counts.
            view.findViewById(ResHelper.getViewId("ct_account_login_btn")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!box.isChecked()) {
                        // A null or unset tip text still reaches the toast call as it is.
                        ToastUtils.show(checkTipText);
                        return;
                    }
                    // Asks the auth SDK to continue login from its page, using the helper for the
                    // button's context.
                    GenAuthnHelper.getInstance(v.getContext()).loginOnPage();
                }
            });
            return view;
        }
    }
}
