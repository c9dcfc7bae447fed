/*
 * Draws one dashed line along the middle of the view, configured entirely by the view's tag string
 * in the form orientation,color,dash,gap, such as h,#CCCCCC,4,2. Whitespace is removed before
 * splitting. An orientation of h in either case gives a horizontal line, and anything else gives a
 * vertical one.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.ResHelper;

public class DashLineView extends View {
    private static final String TAG_HORIZONTAL = "h";

    private final Paint paint;
    private final Path path;
    private final boolean horizontal;

    /**
     * The tag must be a String with at least four parts, and the dash and gap must be integers in
     * dp, converted with ResHelper.dpToPx; the dash pattern starts at phase 0.
     */
    public DashLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        String[] tags = ((String) getTag()).replaceAll("\\s*", "").split(",");
        horizontal = TAG_HORIZONTAL.equalsIgnoreCase(tags[0]);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(parseColor(tags[1]));
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(
                new float[]{ResHelper.dpToPx(Integer.parseInt(tags[2])),
                        ResHelper.dpToPx(Integer.parseInt(tags[3]))},
                0));
        path = new Path();
    }

    /**
     * An unparsable color prints the stack trace and falls back to transparent, which makes the
     * line invisible.
     */
    private int parseColor(String raw) {
        try {
            return Color.parseColor(raw);
        } catch (Exception e) {
            e.printStackTrace();
            return getResources().getColor(android.R.color.transparent);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        path.reset();
        if (horizontal) {
            // The stroke is as thick as the view, and the line runs at half of the height.
            // For example, height 8 puts it at y 4.
            paint.setStrokeWidth(height);
            path.moveTo(0, height / 2f);
            path.lineTo(width, height / 2f);
        } else {
            paint.setStrokeWidth(width);
            // A vertical line is stroked along x = width / 2.
            path.moveTo(width / 2f, 0);
            path.lineTo(width / 2f, height);
        }

        canvas.drawPath(path, paint);
    }
}
