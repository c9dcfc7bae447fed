// Stand-in for Turing's risky-click hooks (com.tencent.turingfd.sdk.mfa.RiskCallbacks), not in this tree.
package com.tencent.turingfd.sdk.mfa;

import android.content.Context;

public class RiskCallbacks {
    public static Context context;
    public static final ClickListener listener = new ClickListener() {
    };
    public static final ClickCallback callback = new ClickCallback() {
    };
}
