// Stand-in for Turing's content-provider answer (com.tencent.turingfd.sdk.mfa.ProviderResult), not in this tree.
package com.tencent.turingfd.sdk.mfa;

public class ProviderResult {
    public final String message;
    public final int code;

    public ProviderResult(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public static ProviderResult fromCode(int code) {
        return new ProviderResult(null, code);
    }
}
