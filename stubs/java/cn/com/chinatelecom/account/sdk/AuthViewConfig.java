// Stand-in for the China Telecom one-key-login SDK's auth page content config (not served by any
// registry): logo, privacy text and the views whose clicks go to the caller.
package cn.com.chinatelecom.account.sdk;

import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class AuthViewConfig {
    final Builder values;

    private AuthViewConfig(Builder builder) {
        values = builder;
    }

    public static class Builder {
        int logoId;
        int logoRes;
        boolean logoHidden;
        int privacyTextId;
        CharSequence privacyText;
        List<Integer> clickIds = new ArrayList<>();
        OnViewClickListener clickListener;

        public Builder setLogoView(int id, int imageRes, int width, int height, boolean hidden, int offsetY) {
            logoId = id;
            logoRes = imageRes;
            logoHidden = hidden;
            return this;
        }

        public Builder setPrivacyTextView(int id, CharSequence text) {
            privacyTextId = id;
            privacyText = text;
            return this;
        }

        /**
         * The stand-in opens no privacy web page of its own.
         */
        public Builder setPrivacyWebviewActivity(int navLayoutId, int titleId) {
            return this;
        }

        public Builder setViewClickListener(List<Integer> ids, OnViewClickListener listener) {
            clickIds = ids;
            clickListener = listener;
            return this;
        }

        public AuthViewConfig build() {
            return new AuthViewConfig(this);
        }
    }
}
