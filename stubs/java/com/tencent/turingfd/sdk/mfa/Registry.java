// Stand-in for Turing's shared settings (com.tencent.turingfd.sdk.mfa.Registry), not in this tree.
package com.tencent.turingfd.sdk.mfa;

public class Registry {
    public static final Registry instance = new Registry();

    public InitConfig config;
    public SwitchStore store;
}
