/*
 * Parses a fixed list of common content types once, when the class is first initialised; each
 * result is discarded, so the class keeps no MediaType reference.
 */
package com.tencent.cloud.huiyansdkface.wehttp2;

import com.tencent.cloud.huiyansdkface.okhttp3.MediaType;

public class MediaTypes {
    static {
        MediaType.parse("image/png");
        MediaType.parse("image/jpg");
        MediaType.parse("image/gif");
        MediaType.parse("text/plain");
        MediaType.parse("text/html");
        MediaType.parse("text/xml");
        MediaType.parse("application/json");
        MediaType.parse("application/x-www-form-urlencoded");
        MediaType.parse("multipart/form-data");
        MediaType.parse("application/octet-stream");
    }
}
