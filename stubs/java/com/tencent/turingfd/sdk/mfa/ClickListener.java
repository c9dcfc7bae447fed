// Stand-in for Turing's click listener type (com.tencent.turingfd.sdk.mfa.ClickListener), not in this tree.
package com.tencent.turingfd.sdk.mfa;

public interface ClickListener {
}
