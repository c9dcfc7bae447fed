// Stand-in for the China Mobile one-key-login SDK's clause dialog (com.cmic.gen.sdk.view.d,
// missing from the bundled part of that SDK): a dialog opened from a clause link on the auth page.
package com.cmic.gen.sdk.view;

import android.app.Dialog;
import android.content.Context;

public class d extends Dialog {

    public d(Context context) {
        super(context);
    }
}
