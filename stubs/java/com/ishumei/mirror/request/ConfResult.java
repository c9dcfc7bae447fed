// Stand-in for the Shumei SDK's config answer (not in the tree).
package com.ishumei.mirror.request;

import org.json.JSONObject;

public class ConfResult extends ResponseBase {

    public ConfResult(int code, String requestId, JSONObject detail) {
        this.code = code;
        this.requestId = requestId;
        this.detail = detail;
    }
}
