// Stand-in for the China Telecom one-key-login SDK's auth page layout config (not served by any
// registry). The stand-in page shows no privacy dialog, web page or custom transition of its own,
// so those settings are taken and not used.
package cn.com.chinatelecom.account.sdk;

public class AuthPageConfig {
    final int layoutId;
    final int[] viewIds;

    private AuthPageConfig(Builder builder) {
        layoutId = builder.layoutId;
        viewIds = builder.viewIds;
    }

    public static class Builder {
        private int layoutId;
        private int[] viewIds;

        public Builder setAuthActivityLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        /**
         * Ids of: return, masked number, brand, login button, loading, login text, other login
         * way, privacy checkbox, privacy text.
         */
        public Builder setAuthActivityViewIds(int... viewIds) {
            this.viewIds = viewIds;
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int layoutId) {
            return this;
        }

        public Builder setPrivacyDialogViewIds(int... viewIds) {
            return this;
        }

        public Builder setWebviewActivityLayoutId(int layoutId) {
            return this;
        }

        public Builder setWebviewActivityViewIds(int... viewIds) {
            return this;
        }

        public Builder setStartActivityTransition(int enterAnim, int exitAnim) {
            return this;
        }

        public Builder setFinishActivityTransition(int enterAnim, int exitAnim) {
            return this;
        }

        public AuthPageConfig build() {
            return new AuthPageConfig(this);
        }
    }
}
