// Stand-in for Turing's config answer type (com.tencent.turingfd.sdk.mfa.ConfigResult), not in this tree.
package com.tencent.turingfd.sdk.mfa;

public interface ConfigResult {
}
