/*
 * Spinner that rotates its drawable around the view centre, driven by a long-running linear
 * ValueAnimator. startLoading disables the view and starts the animator. stopLoading only requests
 * a stop; the update callback cancels the animator once the rotation comes near upright, so the
 * icon settles at 0 degrees.
 */
package cn.m4399.operate.account.verify;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class LoadingView extends ImageView implements ValueAnimator.AnimatorUpdateListener {
    private static final float SPEED_FACTOR = 5f;

    /**
     * Counts to Integer.MAX_VALUE / 10 over Integer.MAX_VALUE ms, so the value rises by about one
     * every 10 ms.
     */
    private final ValueAnimator animator = ValueAnimator.ofInt(Integer.MAX_VALUE / 10);
    private int angle = 0;
    private boolean stopRequested = false;

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this);
        animator.setDuration(Integer.MAX_VALUE);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int value = (Integer)animation.getAnimatedValue();
        // Five degrees per step, about 500 degrees per second; value 73 gives 365 % 360 = 5.
        angle = (int)(SPEED_FACTOR * value % 360);
        // Stop only close to the upright position
        if (stopRequested) {
            if (angle < 10 || angle > 350) {
                angle = 0;
                animation.cancel();
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(angle, getWidth() >> 1, getHeight() >> 1);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    public void startLoading() {
        setEnabled(false);
        stopRequested = false;
        // If a requested stop has not yet reached upright, the animator is still running and
        // simply continues.
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    public void stopLoading() {
        setEnabled(true);
        stopRequested = true;
    }
}
