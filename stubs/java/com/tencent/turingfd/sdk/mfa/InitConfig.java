// Stand-in for Turing's init settings (com.tencent.turingfd.sdk.mfa.InitConfig), not in this tree.
package com.tencent.turingfd.sdk.mfa;

import android.content.Context;

public class InitConfig {
    public static final SdkValidator defaultValidator = new SdkValidator() {
        @Override
        public boolean check() {
            return true;
        }
    };

    public Context context;
    public boolean loadLibrary = true;
    public String libraryPath;
    public SdkValidator validator;
    public int maxRetries = 3;
}
