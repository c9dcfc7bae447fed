// Stand-in for the China Telecom one-key-login SDK's auth page handle given to click listeners
// (not served by any registry).
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

public interface UiHandler {
    View findViewById(int id);

    void continueExecution();
}
