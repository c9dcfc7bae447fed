// Stand-in for the Tencent face SDK's cookie store interface (com.tencent.cloud.huiyansdkface.wehttp2.WeCookie), not in this tree.
package com.tencent.cloud.huiyansdkface.wehttp2;

import com.tencent.cloud.huiyansdkface.okhttp3.Cookie;
import com.tencent.cloud.huiyansdkface.okhttp3.HttpUrl;

import java.util.List;

public interface WeCookie {
    void saveFromResponse(HttpUrl url, List<Cookie> cookies);

    List<Cookie> loadForRequest(HttpUrl url);

    void clearCookie();
}
