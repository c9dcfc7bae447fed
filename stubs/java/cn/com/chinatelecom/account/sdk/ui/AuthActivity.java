// Stand-in for the China Telecom one-key-login SDK's auth page (not served by any registry): the
// caller's layout, filled by CtAuth.showPage; back answers 80200 (cancelled) like its return button.
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;

import cn.com.chinatelecom.account.sdk.CtAuth;

public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CtAuth.getInstance().showPage(this);
    }

    @Override
    public void onBackPressed() {
        CtAuth.getInstance().cancel();
    }
}
