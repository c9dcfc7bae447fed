// Stand-in for the Tencent face SDK's resource lookup (com.tencent.cloud.huiyansdkface.facelight.util.ResourceUtil), not in this tree.
package com.tencent.cloud.huiyansdkface.facelight.util;

import android.content.Context;

public class ResourceUtil {
    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
