/*
 * A full-size RelativeLayout that hosts a HeadBorderView filling its whole area and passes a
 * reflect color on to it. setReflectColor and resetReflectColor each store the color, hand it to
 * the border view and request a redraw.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PreviewMask extends RelativeLayout {
    private static final String TAG = "PreviewMask";
    /**
     * Alpha is 0, so the reset state is fully transparent.
     */
    private static final int DEFAULT_COLOR = Color.argb(0, 0, 0, 0);

    private int reflectColor;
    private HeadBorderView borderView;

    public PreviewMask(Context context, AttributeSet attrs) {
        super(context, attrs);

        // add headborderview
        LayoutParams borderViewParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        borderView = new HeadBorderView(context.getApplicationContext());
        this.addView(borderView, borderViewParams);

        reflectColor = DEFAULT_COLOR;
        // ViewGroups skip onDraw by default; clearing that flag lets invalidate() reach onDraw.
        setWillNotDraw(false);
    }

    public HeadBorderView getBorderView() {
        return borderView;
    }

    public void setReflectColor(int reflectColor) {
        this.reflectColor = reflectColor;
        borderView.applyReflectColor(this.reflectColor);
        invalidate();
    }

    /**
     * Resetting takes the same path as setReflectColor, using the transparent default.
     */
    public void resetReflectColor() {
        this.reflectColor = DEFAULT_COLOR;
        borderView.applyReflectColor(this.reflectColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
