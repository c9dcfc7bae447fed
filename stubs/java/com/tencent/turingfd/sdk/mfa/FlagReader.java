// Stand-in for Turing's feature flags (com.tencent.turingfd.sdk.mfa.FlagReader), not in this tree: read from SwitchStore.
package com.tencent.turingfd.sdk.mfa;

import android.content.Context;
import android.text.TextUtils;

public class FlagReader {
    public static final FlagReader instance = new FlagReader();

    public boolean isEnabled(Context context, String key, boolean defaultValue) {
        String value = SwitchStore.readFlag(context, key);
        return TextUtils.isEmpty(value) ? defaultValue : Boolean.parseBoolean(value);
    }
}
