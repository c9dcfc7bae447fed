/*
 * Draws a translucent rounded bar near the bottom of the screen, in its own window that does not
 * take touches, and tracks whether a dragged ball is over it. The first show() adds the window
 * through updateLayout. Later show() and hide() calls toggle view visibility and window alpha, and
 * dismiss() removes the window. During a drag, updateHover receives the ball's top-left corner and
 * flips the hovered flag. onDraw uses that flag to pick the text, icon and color, and isHovered
 * exposes it to the caller when the drag ends.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;

import cn.m4399.operate.ResHelper;

@SuppressLint("ViewConstructor")
class CloseAreaView extends View {
    private final CloseAreaStyle style;
    /**
     * attached is set as soon as addView is attempted and cleared by dismiss(). shown is set only
     * by show() on an attached window. ready is true only from construction until the first
     * hide(), so that first hide runs even if show() was never called.
     */
    private boolean attached;
    private boolean shown;
    private boolean ready;

    private int screenWidth;
    private int screenHeight;

    private final Paint paint;
    private final RectF rect;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private boolean hovered;

    CloseAreaView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        rect = new RectF();
        style = new CloseAreaStyle();

        initStyle();

        ready = true;

        // FLAG_NOT_TOUCHABLE sends touches over the bar to the windows beneath it, so hovering is
        // worked out from coordinates in updateHover instead.
        params = FabWindows.createLayoutParams(context);
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Pair<Integer, Integer> screenSize = FabWindows.getScreenSize(context);
        screenWidth = screenSize.first;
        screenHeight = screenSize.second;

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(style.dimens.textSize);
    }

    /**
     * With relayout false, an attached window is left untouched. Otherwise the window is pinned to
     * the left edge with its bottom bottomMargin above the screen bottom. For example, a screen
     * height of 2340, bar height of 180 and margin of 69 give y = 2091. A detached view is then
     * added; an attached one is updated.
     */
    private void updateLayout(boolean relayout) {
        if (attached && !relayout) {
            return;
        }
        params.x = 0;
        params.y = screenHeight - style.dimens.height - style.dimens.bottomMargin;
        if (!attached) {
            attached = true;
            try {
                ((ViewManager) windowManager).addView(this, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                ((ViewManager) windowManager).updateViewLayout(this, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initStyle() {
        float dp1 = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        float sp1 = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());

        // Colors
        style.colors.normalColor = Color.WHITE;
        style.colors.hoverColor = ResHelper.getColor(ResHelper.getColorId("m4399_color_primary"));

        // Dimens
        style.dimens.height = (int) (60 * dp1);
        style.dimens.width = (int) (280 * dp1);
        style.dimens.bottomMargin = (int) (23 * dp1);
        style.dimens.textSize = (int) (14 * sp1);
        style.dimens.hoverInset = (int) (30 * dp1);

        // Labels
        style.labels.text = ResHelper.getString(ResHelper.getStringId("m4399_ope_fab_close_area_content"));
        style.labels.hoverText = ResHelper.getString(ResHelper.getStringId("m4399_ope_fab_close_area_content_in"));
        style.labels.icon = ResHelper.getDrawable(ResHelper.getDrawableId("m4399_ope_ball_rubbish"));
        style.labels.hoverIcon = ResHelper.getDrawable(ResHelper.getDrawableId("m4399_ope_ball_rubbish_in"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(ResHelper.getColor(ResHelper.getColorId("m4399_ope_color_fab_gc_black")));
        paint.setAlpha(179);

        // The corner radius is one eighth of the bar height, and an alpha of 179 out of 255 makes
        // the background about 70% opaque.
        int radius = style.dimens.height >> 3;
        float w = style.dimens.width;
        // The bar is style width wide and centered in the view, whose measured width is the screen
        // width.
        rect.set(
                (getWidth() - w) / 2,
                0F,
                (getWidth() + w) / 2,
                getHeight()
        );
        canvas.drawRoundRect(rect, radius, radius, paint);

        paint.setAlpha(0xFF);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int centerY = getHeight() / 2;
        // Adjust y of the text to center position.
        int baseY = (int) (centerY - (metrics.descent + metrics.ascent) / 2);
        int iconTextSize = style.dimens.textSize;

        Drawable icon = hovered ? style.labels.hoverIcon : style.labels.icon;
        String text = hovered ? style.labels.hoverText : style.labels.text;
        paint.setColor(hovered ? style.colors.hoverColor : style.colors.normalColor);
        // The text is centered half a text size right of the view center. The icon's right edge x0
        // is the view center minus half the text width, which leaves a textSize/2 gap between the
        // icon and the text. The icon itself is 20dp wide and 20dp tall, centered vertically.
        canvas.drawText(text, (getWidth() + iconTextSize) >> 1, baseY, paint);

        int x0 = (getWidth() / 2) - ((int) paint.measureText(text)) / 2;
        icon.setBounds(x0 - ResHelper.dpToPx(20), centerY - ResHelper.dpToPx(10),
                x0, centerY + ResHelper.dpToPx(10));
        icon.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec carries the screen width and the height spec the bar height, and both
        // reuse the mode of the incoming width spec.
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(screenWidth, specMode),
                MeasureSpec.makeMeasureSpec(style.dimens.height, specMode));
    }

    /**
     * Relays out whenever attached, so a hidden area also moves to the new position before the
     * next show().
     */
    void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        if (attached) {
            updateLayout(true);
        }
    }

    /**
     * Only an attached window that is not yet shown is made visible at full alpha. Otherwise
     * updateLayout(false) runs: a detached view is added without setting shown, so the next show()
     * makes it visible, and an attached, shown window is left as is.
     */
    void show() {
        if (attached && !shown) {
            shown = true;
            setVisibility(VISIBLE);
            params.alpha = 1F;
            try {
                ((ViewManager) windowManager).updateViewLayout(this, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            updateLayout(false);
        }
    }

    /**
     * attached is cleared before removal, so a later show() adds the window again through
     * updateLayout.
     */
    void dismiss() {
        if (!attached) {
            return;
        }

        attached = false;
        try {
            windowManager.removeViewImmediate(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early only when the area is neither shown nor ready. Both the view visibility and
     * the window alpha are cleared, and params are pushed only while the window is attached.
     */
    void hide() {
        if (!shown && !ready) {
            return;
        }

        ready = false;
        shown = false;
        setVisibility(GONE);
        params.alpha = 0F;
        try {
            if (attached) {
                ((ViewManager) windowManager).updateViewLayout(this, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check and update the state hover.
     *
     * @param newX position of leftTop of the float ball.
     * @param newY position of leftTop of the float ball.
     */
    void updateHover(int newX, int newY) {
        // hoverInset (30dp) is half of the 60dp ball built by BallView, so the test below uses the
        // ball's center. The center must lie strictly inside the bar's bounds, using the measured
        // height. For example, a screen width of 1080 and a bar width of 840 give an x range of
        // (120, 960), exclusive.
        newX += style.dimens.hoverInset;
        newY += style.dimens.hoverInset;

        // Check the center point of ball while moving.
        boolean hovered = (newX > (screenWidth - style.dimens.width) / 2)
                && (newX < (screenWidth + style.dimens.width) / 2)
                && (newY > screenHeight - getHeight() - style.dimens.bottomMargin)
                && (newY < screenHeight - style.dimens.bottomMargin);
        // Redraws only when the state flips, so repeated move events with the same result cost
        // nothing.
        if (hovered != this.hovered) {
            this.hovered = hovered;
            invalidate();
        }
    }

    public boolean isHovered() {
        return hovered;
    }

    private static class CloseAreaStyle {
        final Colors colors;
        final Dimens dimens;
        final Labels labels;

        CloseAreaStyle() {
            colors = new Colors();
            dimens = new Dimens();
            labels = new Labels();
        }

        class Labels {
            String text;
            String hoverText;
            Drawable icon;
            Drawable hoverIcon;
        }

        class Dimens {
            int height;
            int width;
            int textSize;
            int bottomMargin;
            int hoverInset;
        }

        class Colors {
            int normalColor;
            int hoverColor;
        }
    }
}
