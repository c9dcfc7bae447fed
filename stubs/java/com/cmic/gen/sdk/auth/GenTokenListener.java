// Stand-in for the China Mobile one-key-login SDK's answer callback (not bundled).
package com.cmic.gen.sdk.auth;

import org.json.JSONObject;

public interface GenTokenListener {
    void onGetTokenComplete(int requestCode, JSONObject json);
}
