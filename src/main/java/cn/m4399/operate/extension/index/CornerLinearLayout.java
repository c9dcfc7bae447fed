/*
 * LinearLayout that clips its content to rounded corners. The radius is 12dp in portrait and 4dp
 * in landscape. On API 21 and above it clips via an outline provider; older versions clip the
 * canvas to a rounded path built from cornerRadii and the measured size. setClipDisabled turns
 * clipping off for later draws.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResHelper;

public class CornerLinearLayout extends LinearLayout {
    private int measuredWidth;
    private int measuredHeight;
    private final int cornerRadius;
    /**
     * Eight values, an x and y radius per corner, in the order Path.addRoundRect expects.
     */
    private final float[] cornerRadii = {0, 0, 0, 0, 0, 0, 0, 0};
    private final boolean portrait;

    private boolean clipDisabled;

    public CornerLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        portrait = OperateCenter.getInstance().getConfig().isPortrait();
        // Converts dp to pixels; for example, at density 3.0 portrait's 12dp becomes 36px.
        cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                portrait ? 12 : 4, ResHelper.getResources().getDisplayMetrics());
        // Portrait rounds both top corners, landscape only the top-right; the bottom corners stay
        // square in both.
        setCornerRadii(portrait ? cornerRadius : 0, cornerRadius, 0, 0);
    }

    // Order of radius : top-left, top-right, bottom-right, bottom-left
    private void setCornerRadii(float tl, float tr, float br, float bl) {
        cornerRadii[0] = tl;
        cornerRadii[1] = tl;
        cornerRadii[2] = tr;
        cornerRadii[3] = tr;
        cornerRadii[4] = br;
        cornerRadii[5] = br;
        cornerRadii[6] = bl;
        cornerRadii[7] = bl;
    }

    public void setClipDisabled(boolean disabled) {
        this.clipDisabled = disabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached for the pre-Lollipop clip path, which is built in onDraw.
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!clipDisabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // The rectangle reaches cornerRadius below the view, so the bottom corners
                        // fall outside and look square. In landscape it also starts cornerRadius
                        // left of the view, hiding the left corners and leaving only the top-right
                        // one rounded.
                        outline.setRoundRect(portrait ? 0 : -cornerRadius, 0,
                                view.getWidth(), view.getHeight() + cornerRadius,
                                cornerRadius);
                    }
                });
                setClipToOutline(true);
            } else {
                // Adding the scroll offsets keeps the clip aligned with the scrolled canvas.
                int scrollX = getScrollX();
                int scrollY = getScrollY();
                Path path = new Path();
                path.addRoundRect(new RectF(scrollX, scrollY, scrollX + measuredWidth,
                                scrollY + measuredHeight),
                        cornerRadii,
                        Path.Direction.CW);
                canvas.clipPath(path);
            }
        }
        super.onDraw(canvas);
    }
}
