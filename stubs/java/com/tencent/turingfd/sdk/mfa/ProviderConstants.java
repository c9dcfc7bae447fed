// Stand-in for Turing's hidden provider names (com.tencent.turingfd.sdk.mfa.ProviderConstants), not in this tree. The
// encoded names and their decoder are not here and are not rebuilt: decode gives an empty name, so no provider answers.
package com.tencent.turingfd.sdk.mfa;

public class ProviderConstants {
    public static final int AUTHORITY_ID = 0;
    public static final int METHOD_NAME_ID = 1;
    public static final int CODE_KEY_ID = 2;
    public static final int MSG_KEY_ID = 3;

    public static String decode(int id) {
        return "";
    }
}
