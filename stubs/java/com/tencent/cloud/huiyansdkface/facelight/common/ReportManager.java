// Stand-in for the Tencent face SDK's event reporter (com.tencent.cloud.huiyansdkface.facelight.common.ReportManager),
// not in this tree. Tencent's report server is not called here: events only go to the log.
package com.tencent.cloud.huiyansdkface.facelight.common;

import android.content.Context;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

import java.util.Properties;

public class ReportManager {
    private static final ReportManager INSTANCE = new ReportManager();

    public static ReportManager getInstance() {
        return INSTANCE;
    }

    public void reportEvent(Context context, String event, String value, Properties properties) {
        WLogger.d("ReportManager", event + "," + value + "," + properties);
    }

    public void reportError(Context context, String event, String value, Properties properties) {
        WLogger.e("ReportManager", event + "," + value + "," + properties);
    }
}
