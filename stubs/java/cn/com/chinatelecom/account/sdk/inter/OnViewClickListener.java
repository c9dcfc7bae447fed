// Stand-in for the China Telecom one-key-login SDK's auth page click listener (not served by any
// registry).
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

public interface OnViewClickListener {
    void onClick(View view, UiHandler handler);
}
