// Stand-in for the Tencent face SDK's video recorder (com.tencent.cloud.huiyansdkface.record.WeMediaManager), not in this tree.
package com.tencent.cloud.huiyansdkface.record;

import java.io.ByteArrayOutputStream;

public class WeMediaManager {
    private static final WeMediaManager INSTANCE = new WeMediaManager();
    private final ByteArrayOutputStream videoBytes = new ByteArrayOutputStream();

    public static WeMediaManager getInstance() {
        return INSTANCE;
    }

    public void resetVideoByte() {
        videoBytes.reset();
    }
}
