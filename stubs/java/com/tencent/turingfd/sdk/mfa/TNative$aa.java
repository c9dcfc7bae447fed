// Stand-in for Turing's JNI entry (com.tencent.turingfd.sdk.mfa.TNative$aa), not in this tree. The native library
// turingmfa is not here, so a call throws UnsatisfiedLinkError, which the caller turns into its failure code.
package com.tencent.turingfd.sdk.mfa;

import android.content.Context;
import android.util.SparseArray;

import java.util.HashMap;

public class TNative$aa {
    public static native SparseArray i73(SparseArray input, Context context, HashMap<String, String> flags);
}
