// Stand-in for the China Unicom one-key-login SDK's JSON answer callback (not served by any
// registry).
package com.unicom.online.account.shield;

public interface ResultListener {
    void onResult(String json);
}
