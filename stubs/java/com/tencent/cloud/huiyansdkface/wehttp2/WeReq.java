// Stand-in for the Tencent face SDK's HTTP request handle (com.tencent.cloud.huiyansdkface.wehttp2.WeReq), not in this tree.
package com.tencent.cloud.huiyansdkface.wehttp2;

import java.io.IOException;

public interface WeReq {
    enum ErrType {
        LOCAL, NETWORK
    }

    interface Callback<T> {
        void onStart(WeReq req);

        void onFinish();

        void onFailed(WeReq req, ErrType errType, int responseCode, String responseError, IOException exception);

        void onSuccess(WeReq req, T result);
    }

    void cancel();
}
