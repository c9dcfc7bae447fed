package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Remove the extra margin below a TextView.
 */
public class CalculateBottomTextView extends TextView {

    private Rect visibleLineBounds;
    private Rect lastLineBounds;

    public CalculateBottomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initRects();
    }

    public CalculateBottomTextView(Context context) {
        super(context);
        initRects();
    }

    public CalculateBottomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRects();
    }

    private void initRects() {
        visibleLineBounds = new Rect();
        lastLineBounds = new Rect();
    }

    /**
     * Returns the extra height below the last visible line's descent, which onMeasure trims off; 0
     * when there is nothing to trim.
     */
    private int measureBottomGap() {
        int diff = 0;
        // TextView.getMaxLines() exists only from API 16, so older platforms get no adjustment.
        if (Build.VERSION.SDK_INT < 16) return 0;
        // Compute vertical bottom space
        if (getLineCount() > 0) {
            int lastLine = getLineCount() - 1;
            // With no maxLines limit, getMaxLines() is Integer.MAX_VALUE and the min falls back to
            // the real line count.
            int visibleLast = Math.min(getMaxLines(), getLineCount()) - 1;
            if (visibleLast >= 0) {
                Layout layout = getLayout();

                // Find the pixel range of the visible and last text lines
                int visibleBottomPadding = getLineBounds(visibleLast, visibleLineBounds);
                getLineBounds(lastLine, lastLineBounds);

                // Only adjust when the measured height equals the layout height without the
                // lines hidden below the last visible one
                if (getMeasuredHeight() == layout.getHeight()
                        - (lastLineBounds.bottom - visibleLineBounds.bottom)) {

                    // Compute correct amount of spacing below the baseline
                    diff = visibleLineBounds.bottom
                            - (visibleBottomPadding + layout.getPaint()
                            .getFontMetricsInt().descent);
                }
            }
        }

        return diff;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super.onMeasure because it reads the measured height and the laid-out lines
        // it produced.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() - measureBottomGap());
    }
}
