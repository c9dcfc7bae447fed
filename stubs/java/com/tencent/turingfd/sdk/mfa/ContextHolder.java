// Stand-in for Turing's context holder (com.tencent.turingfd.sdk.mfa.ContextHolder), not in this tree.
package com.tencent.turingfd.sdk.mfa;

import android.content.Context;
import android.util.SparseArray;

public class ContextHolder {
    public static Context context;

    /**
     * 0 when the native call gave back values, else -1.
     */
    public static int check(SparseArray result) {
        return result == null || result.size() == 0 ? -1 : 0;
    }
}
