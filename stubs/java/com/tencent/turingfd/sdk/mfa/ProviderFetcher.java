// Stand-in for Turing's content-provider query interface (com.tencent.turingfd.sdk.mfa.ProviderFetcher), not in this tree.
package com.tencent.turingfd.sdk.mfa;

import android.content.Context;

public interface ProviderFetcher {
    ProviderResult query(Context context);

    void attach(Context context);
}
