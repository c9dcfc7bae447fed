// Stand-in for the China Mobile one-key-login SDK's log record (com.cmic.gen.sdk.d.b, missing from
// the bundled part of that SDK): the errors met while a request ran.
package com.cmic.gen.sdk.d;

import java.util.ArrayList;
import java.util.List;

public class b {
    public final List<Throwable> errors = new ArrayList<>();
}
