// Stand-in for the China Mobile one-key-login SDK's auth page (missing from the bundled part of
// that SDK). The caller recognises it by class name and gives it its content (UiConfigManager
// setView); the back key cancels the login.
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.os.Bundle;

import com.cmic.gen.sdk.auth.GenAuthnHelper;

public class GenLoginAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GenAuthnHelper.getInstance(this).showPage(this);
    }

    @Override
    public void onBackPressed() {
        GenAuthnHelper.getInstance(this).cancel();
    }
}
