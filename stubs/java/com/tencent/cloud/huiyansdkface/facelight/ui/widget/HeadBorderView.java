// Stand-in for the Tencent face SDK's face frame view (com.tencent.cloud.huiyansdkface.facelight.ui.widget.HeadBorderView), not in this tree.
package com.tencent.cloud.huiyansdkface.facelight.ui.widget;

import android.content.Context;
import android.view.View;

public class HeadBorderView extends View {
    public HeadBorderView(Context context) {
        super(context);
    }

    public void applyReflectColor(int color) {
        setBackgroundColor(color);
    }
}
