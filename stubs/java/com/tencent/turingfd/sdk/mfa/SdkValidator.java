// Stand-in for Turing's extra start condition (com.tencent.turingfd.sdk.mfa.SdkValidator), not in this tree.
package com.tencent.turingfd.sdk.mfa;

public interface SdkValidator {
    boolean check();
}
