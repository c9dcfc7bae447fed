package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.ResHelper;

/**
 * The float ball view.
 */
@SuppressLint("ViewConstructor")
class BallView extends View {
    /**
     * 1/√2, which places the red dot on the 45° diagonal toward the ball's top-left.
     */
    private static final float SQRT_HALF = 0.70710678118F;
    /**
     * The direction of collapsed panel.
     */
    static final int DIRECTION_UP = 3;
    static final int DIRECTION_LEFT = 1;
    static final int DIRECTION_RIGHT = 2;
    static final int DIRECTION_DOWN = 4;

    /**
     * The offset percent of panel while the whole ball is shown.
     */
    static final float OFFSET_NONE = 0.0f;

    /**
     * Resources and styles used to show the float ball.
     */
    final BallConfig config;

    /**
     * The angle for rotating the float panel.
     */
    private int angle;

    /**
     * The direction this view should be animate to, by default turn left.
     */
    int direction = DIRECTION_LEFT;
    /**
     * The offset percent of panel. If panel shows the whole ball, it'll be zero.
     */
    private float offset;

    /**
     * The indicator that moves the mark with the offset; cleared whenever the offset changes.
     */
    private boolean settled;
    /**
     * The flag if should draw the mark.
     */
    private boolean highlighted;
    /**
     * The flag of which logo should be drawn.
     */
    private boolean selected;
    /**
     * Alpha of the logo.
     */
    private int alpha = 255;
    private final Paint paint;

    BallView(Context context, BallConfig config) {
        super(context);

        this.config = config;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(config.metrics.textSize);
    }

    static BallBuilder newBuilder(Context context) {
        return new BallBuilder(context);
    }

    /**
     * When offset > 0, the canvas shifts by offset × half the ball toward the direction. Example:
     * half 90, offset 0.5, LEFT gives a shift of -45. The rotation pivot moves with the offset.
     * DOWN only translates.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int size = config.metrics.size;
        int half = size / 2;

        // Rotate and move the canvas by the offset.
        if (offset > 0) {
            if (direction == DIRECTION_UP) {
                canvas.rotate(angle, half, half * (1 - offset));
                canvas.translate(0F, -half * offset);
            } else if (direction == DIRECTION_LEFT) {
                canvas.rotate(angle, half * (1 - offset), half);
                canvas.translate(-half * offset, 0F);
            } else if (direction == DIRECTION_RIGHT) {
                canvas.rotate(angle, half * (1 + offset), half);
                canvas.translate(half * offset, 0F);
            } else {
                canvas.translate(0F, half * offset);
            }
        }

        // Draw the logo
        Drawable logo = config.icons.drawables[selected ? 1 : 0];
        // Slot 1 is drawn when selected and slot 0 otherwise, so both slots must hold drawables.
        // Bounds and alpha are reapplied on every draw.
        logo.setBounds(0, 0, size, size);
        logo.setAlpha(alpha);

        logo.draw(canvas);

        // Draw the red dot
        if (highlighted) {
            final int radius = config.metrics.markRadius;
            paint.setColor(Color.RED);

            // The dot's centre sits inset = half - radius from the centre along the diagonal.
            // Example: half 90, radius 12 gives x = y = 90 - 78 × 0.707 ≈ 34.8.
            float x = half, y = half;
            float inset = half - radius;
            float trans = -half + radius + inset * 2 * offset;
            x -= inset * SQRT_HALF;
            y -= inset * SQRT_HALF;
            if (settled && direction == DIRECTION_LEFT) {
                x = half + trans * SQRT_HALF;
            } else if (settled && direction == DIRECTION_UP) {
                y = half + trans * SQRT_HALF;
            }

            canvas.drawCircle(x, y, radius, paint);
        }
    }

    /**
     * Always a square of metrics.size, whatever the parent's spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = config.metrics.size;
        setMeasuredDimension(size, size);
    }

    /**
     * Get the size of ball view
     */
    public int getBallSize() {
        return config.metrics.size;
    }

    /**
     * Apply sliding.
     *
     * @param direction The angle to rotate the panel by
     * @param offset    The current offset
     */
    void setSlide(int direction, float offset) {
        // The parameter named direction is stored as the rotation angle. An unchanged offset
        // returns early, so a change of angle alone never redraws. Negative offsets are stored but
        // do not trigger a redraw.
        if (offset == this.offset) {
            return;
        }

        settled = false;
        // Invalidate while offset changed.
        this.offset = offset;
        if (direction != angle) {
            angle = direction;
        }
        if (offset >= 0) {
            invalidate();
        }
    }

    /**
     * Set alpha for ball view.
     */
    void setBallAlpha(int alpha) {
        // Value from 0 to 255, passed to Drawable.setAlpha. Redraws only on change.
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidate();
        }
    }

    void setBallSelected(boolean view) {
        if (view != selected) {
            selected = view;
            invalidate();
        }
    }

    void setBallHighlighted(boolean view) {
        if (highlighted != view) {
            highlighted = view;
            invalidate();
        }
    }

    static class BallConfig {
        final Metrics metrics;
        final Icons icons;

        class Icons {
            Drawable[] drawables;
        }

        class Metrics {
            int size;
            int textSize;
            int markRadius;
            int direction;
        }

        BallConfig() {
            metrics = new Metrics();
            icons = new Icons();
        }
    }

    static class BallBuilder {
        private final Context context;
        private final BallConfig config;

        private BallBuilder(Context context) {
            this.context = context;
            config = new BallConfig();

            initDefaults();
        }

        /**
         * Defaults are a 60dp ball, 9sp text and a 4dp dot. At density 3 these become 180px and a
         * 12px radius. The direction stays -1 until setDirection is called.
         */
        private void initDefaults() {
            // Compute initial bubble size.
            float dp1 = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
            float sp1 = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 1, context.getResources().getDisplayMetrics());

            // Metrics
            config.metrics.size = (int) (60 * dp1);
            config.metrics.textSize = (int) (9 * sp1);
            config.metrics.markRadius = (int) (4 * dp1);
            config.metrics.direction = -1;

            // Logo

            config.icons.drawables = new Drawable[2];

            // Both slots get the same drawable, so selecting shows no visual change until setLogo
            // replaces them.
            config.icons.drawables[0] = ResHelper.getDrawable(ResHelper.getDrawableId("m4399_ope_pop_logo_one_normal"));
            config.icons.drawables[1] = ResHelper.getDrawable(ResHelper.getDrawableId("m4399_ope_pop_logo_one_normal"));
        }

        /**
         * Positions 1 to 3 each pick a normal and a hidden drawable. Any other value keeps the
         * current pair.
         */
        BallBuilder setLogo(int position) {
            Drawable[] logo = new Drawable[2];

            if (position == 1) {
                logo[0] = ResHelper.getDrawable(ResHelper.getDrawableId("m4399_ope_pop_logo_two_normal"));
                logo[1] = ResHelper.getDrawable(ResHelper.getDrawableId("m4399_ope_pop_logo_two_hide"));
            } else if (position == 2) {
                logo[0] = ResHelper.getDrawable(ResHelper.getDrawableId("m4399_ope_pop_logo_three_normal"));
                logo[1] = ResHelper.getDrawable(ResHelper.getDrawableId("m4399_ope_pop_logo_two_hide"));
            } else if (position == 3) {
                logo[0] = ResHelper.getDrawable(ResHelper.getDrawableId("m4399_ope_pop_logo_four_normal"));
                logo[1] = ResHelper.getDrawable(ResHelper.getDrawableId("m4399_ope_pop_logo_one_hide"));
            } else {
                logo = config.icons.drawables;
            }

            config.icons.drawables = logo;

            return this;
        }

        BallBuilder setDirection(int direction) {
            config.metrics.direction = direction;
            return this;
        }

        /**
         * Produces the FloatWindow from this config.
         */
        public FloatWindow build() {
            return new FloatWindow(context, config);
        }
    }
}
