// Stand-in for the China Mobile one-key-login SDK's auth page (missing from the bundled part of
// that SDK). The caller recognises it by class name and gives it its content (UiConfigManager
// setView), so it has nothing of its own.
package com.cmic.gen.sdk.view;

import android.app.Activity;

public class GenLoginAuthActivity extends Activity {
}
