// Stand-in for the China Telecom one-key-login SDK's JSON answer callback (not served by any
// registry).
package cn.com.chinatelecom.account.sdk;

public interface ResultListener {
    void onResult(String json);
}
