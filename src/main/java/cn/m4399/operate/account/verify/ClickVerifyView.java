/*
 * ImageView that records up to four taps and draws each one as a numbered green marker. On the
 * fourth tap it scales the taps from view pixels to the 544x306 captcha image and hands them to
 * the OnSubmitListener. Points stay in view coordinates for drawing and are scaled only on
 * submission. reset clears the points and the order counter so a new image can be answered.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ClickVerifyView extends ImageView {
    static class ClickPoint {
        int posX;
        int posY;
        /**
         * 1-based tap order, drawn inside the marker.
         */
        int order;

        ClickPoint(int x, int y, int order) {
            this.posX = x;
            this.posY = y;
            this.order = order;
        }
    }
    private final List<ClickPoint> points = new ArrayList<>();
    private final Paint paint = new Paint();
    private OnSubmitListener listener;
    /**
     * Next order number to assign; reset sets it back to 1.
     */
    int nextOrder = 1;

    /**
     * Pixels per dp and per sp, used to size the markers and their digits.
     */
    final float density;
    final float scaledDensity;

    public ClickVerifyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickVerifyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        scaledDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        paint.setTextSize(14 * scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private void drawPoint(Canvas canvas, int x, int y, int order) {
        paint.setColor(Color.WHITE);
        // A white 10 dp circle under a green 8.5 dp circle leaves a 1.5 dp white ring.
        canvas.drawCircle(x, y, 10 * density, paint);
        paint.setColor(Color.parseColor("#27c089"));
        canvas.drawCircle(x, y, 8.5f * density, paint);
        paint.setColor(Color.WHITE);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Moves the baseline by half of ascent plus descent to centre the digit; with ascent -13
        // and descent 3, the baseline lands at y + 5.
        float erey = y - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(String.valueOf(order), x, erey, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ClickPoint point : points) {
            drawPoint(canvas, point.posX, point.posY, point.order);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // After four points, further taps are consumed and ignored until reset.
            if (points.size() >= 4) return true;
            System.out.println(event.getX() + "," + (int)event.getY());
            int x = (int) event.getX();
            int y = (int) event.getY();
            addPoint(x, y, nextOrder++);
            // If no listener is set when the fourth point lands, nothing is sent, and later taps
            // are still ignored.
            if (points.size() == 4 && listener != null) {
                List<Pair<Integer, Integer>> pos = new ArrayList<>();
                // Scale view coordinates to the 544x306 captcha image
                for (ClickPoint point : points) {
                    // Multiplying before dividing keeps precision: in a 1088-px-wide view, a tap
                    // at x 200 becomes 544 * 200 / 1088 = 100.
                    int bytesX = 544 * point.posX / getWidth();
                    int bytesY = 306 * point.posY / getHeight();
                    pos.add(new Pair<>(bytesX, bytesY));
                }
                listener.onPointsSubmitted(pos);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP){
            // Calling performClick on release keeps click and accessibility handling for a view
            // that overrides onTouchEvent.
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Appends without a size check; only onTouchEvent enforces the four-point limit.
     */
    public void addPoint(int x, int y, int order) {
        points.add(new ClickPoint(x, y, order));
        invalidate();
    }

    public void reset() {
        points.clear();
        nextOrder = 1;
        invalidate();
    }

    public void setListener(OnSubmitListener listener) {
        this.listener = listener;
    }

    public interface OnSubmitListener {
        void onPointsSubmitted(List<Pair<Integer, Integer>> points);
    }
}
