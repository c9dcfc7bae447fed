// Stand-in for the China Mobile one-key-login SDK's page-start callback (not bundled).
package com.cmic.gen.sdk.auth;

import org.json.JSONObject;

public interface GenLoginPageInListener {
    void onLoginPageInComplete(String resultCode, JSONObject json);
}
