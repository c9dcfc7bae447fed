// Stand-in for Turing's click callback type (com.tencent.turingfd.sdk.mfa.ClickCallback), not in this tree.
package com.tencent.turingfd.sdk.mfa;

public interface ClickCallback {
}
