// Stand-in for Turing's detector settings holder (com.tencent.turingfd.sdk.mfa.DetectorHolder), not in this tree.
package com.tencent.turingfd.sdk.mfa;

public class DetectorHolder {
    public static final DetectorHolder instance = new DetectorHolder();

    public InitConfig config;
}
