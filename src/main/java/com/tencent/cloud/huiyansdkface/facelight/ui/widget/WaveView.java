/*
 * Draws two sine waves that scroll sideways and fill the view from a rising water line down to its
 * bottom, and redraws itself on every frame. onSizeChanged builds one full sine period across the
 * view width. Each onDraw rotates that table into a front copy and a back copy, each by its own
 * offset, draws one vertical line per pixel column, then moves both offsets on. The water line
 * sits initHeight plus progress times endHeight above the bottom. The two countdown methods drive
 * progress first toward endProgress, then from wherever it stopped up to 1.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.CountDownTimer;
import android.view.View;

import com.tencent.cloud.huiyansdkface.facelight.util.ResourceUtil;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

public class WaveView extends View {
    private static final String TAG = "b";

    private float progress = 0;
    private float initHeight = 0F, endHeight;
    private CountDownTimer progressTimer, endTimer;

    private int height;
    private int pointCount;

    private float angleStep;
    /**
     * Holds one sine period with an amplitude of 24 pixels, one sample per pixel column; frontWave
     * and backWave are rotated copies of it.
     */
    private float[] baseWave;
    private float[] backWave;
    private float[] frontWave;
    /**
     * The scroll speeds are in pixels per frame, converted from 8 dp and 6 dp, so the two layers
     * drift apart.
     */
    private int backSpeed;
    private int frontSpeed;
    private int backOffset;
    private int frontOffset;
    private Paint paint;
    private DrawFilter drawFilter;

    /**
     * Progress grows in a straight line over time, updated every 10 ms. For example, with duration
     * 1000, endProgress 0.8 and 400 ms left, progress is 0.8 * 600 / 1000 = 0.48.
     */
    public void animateProgress(final int duration, final float endProgress) {
        progress = 0;
        progressTimer = new CountDownTimer(duration, 10) {

            @Override
            public void onTick(long millisUntilFinished) {
                setProgress(endProgress * (duration - millisUntilFinished) / duration);
            }

            @Override
            public void onFinish() {
                setProgress(endProgress);
            }
        };
        progressTimer.start();
    }

    /**
     * The first timer is cancelled so it cannot keep writing progress while this one runs. For
     * example, if progress is 0.5, duration is 500 and 250 ms are left, progress is 0.5 + 0.5 *
     * 250 / 500 = 0.75. The listener fires only after progress reaches 1.
     */
    public void animateProgressThen(final int duration, final OnAnimationEndListener listener) {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        final float start = progress;
        final float remaining = 1 - start;

        endTimer = new CountDownTimer(duration, 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                setProgress(start + remaining * (duration - millisUntilFinished) / duration);
            }

            @Override
            public void onFinish() {
                setProgress(1);
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        };
        endTimer.start();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setInitHeight(float initHeight) {
        this.initHeight = initHeight;
        invalidate();
    }

    public void setEndHeight(float endHeight) {
        this.endHeight = endHeight;
        invalidate();
    }

    public WaveView(Context context) {
        super(context);
        frontSpeed = ResourceUtil.dpToPx(context, 6F);
        backSpeed = ResourceUtil.dpToPx(context, 8F);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x1affffff);
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    private void shiftWaves() {
        if (baseWave == null || frontWave == null || backWave == null) {
            WLogger.e(TAG, "mYPositions is null！");
            return;
        }

        // This rotates the base table left by the offset. For example, with width 100 and offset
        // 30, slots 0 to 69 get base samples 30 to 99 and slots 70 to 99 get samples 0 to 29. The
        // guard skips the copy when the offset is not less than the length.
        int rightLength = baseWave.length - frontOffset;
        if (rightLength > 0) {
            System.arraycopy(baseWave, frontOffset, frontWave, 0, rightLength);
            System.arraycopy(baseWave, 0, frontWave, rightLength, frontOffset);
        }

        rightLength = baseWave.length - backOffset;
        if (rightLength > 0) {
            System.arraycopy(baseWave, backOffset, backWave, 0, rightLength);
            System.arraycopy(baseWave, 0, backWave, rightLength, backOffset);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The filter turns on anti-aliasing and bitmap filtering for everything drawn on this
        // canvas.
        canvas.setDrawFilter(drawFilter);

        int point = pointCount;

        shiftWaves();

        for (int i = 0; i < point; i++) {
            // Both layers use the same see-through paint, so the band where they overlap looks
            // denser.
            canvas.drawLine(i, height - frontWave[i] - initHeight - progress * endHeight,
                    i, height, paint);
            canvas.drawLine(i, height - backWave[i] - initHeight - progress * endHeight,
                    i, height, paint);
        }

        // The offset drops back to 0 instead of keeping the remainder. For example, 96 + 8 on a
        // 100-pixel view gives 0, not 4.
        if ((frontOffset = frontOffset + frontSpeed) >= point) {
            frontOffset = 0;
        }

        if ((backOffset = backOffset + backSpeed) >= point) {
            backOffset = 0;
        }

        // Asking for another draw from inside onDraw keeps the waves moving for as long as the
        // view is drawn.
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        pointCount = w;

        height = h;

        baseWave = new float[pointCount];
        frontWave = new float[pointCount];
        backWave = new float[pointCount];

        // One radian step per column makes exactly one full sine period span the view width.
        angleStep = (float) (2 * Math.PI / pointCount);
        for (int i = 0; i < pointCount; i++) {
            baseWave[i] = (float) (Math.sin(angleStep * i) * 24 + 0);
        }
    }

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }
}
