// Stand-in for Turing's click listener registry (com.tencent.turingfd.sdk.mfa.ListenerRegistry), not in this tree.
package com.tencent.turingfd.sdk.mfa;

import java.util.ArrayList;
import java.util.List;

public class ListenerRegistry {
    public static final List<ClickListener> listeners = new ArrayList<ClickListener>();
    public static ClickCallback callback;
    public static final ClickListener sink = new ClickListener() {
    };
}
