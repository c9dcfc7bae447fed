package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.ArrayUtils;
import cn.m4399.operate.ResHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A flow tips.
 */
@SuppressLint("ViewConstructor")
class FabView extends View {
    private final RectF bounds = new RectF();
    private final Path path = new Path();

    // Rects for the three hit regions
    private final Rect mainRect = new Rect();
    private final Rect clickLookRect = new Rect();
    private final Rect nextRect = new Rect();

    final FabViewConfig config;
    final BubbleLayout layout;
    final Paint paint;

    FabPopups.Prompt model;

    private int cursorY;
    private FabPopups.DismissCallback listener;

    /**
     * Static, so each construction reloads them for all instances. wrapLinesWithSuffix reads
     * clickLookText, so a FabView must exist before layoutLines is called with closeable.
     */
    private static String nextText;
    private static String clickLookText;

    FabView(Context context, FabViewConfig config) {
        super(context);
        this.config = config;
        this.layout = new BubbleLayout();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        nextText = ResHelper.getString(ResHelper.getStringId("m4399_ope_fab_next"));
        clickLookText = ResHelper.getString(ResHelper.getStringId("m4399_ope_fab_click_look"));
    }

    static FabViewBuilder builder(Context context) {
        return new FabViewBuilder(context);
    }

    /**
     * Do the line layout for the model's content.
     *
     * @param prompt The model to be layout.
     * @param paint  Body font paint.
     * @param sizes  Size configs
     */
    static void layoutLines(FabPopups.Prompt prompt, Paint paint, FabViewConfig.Sizes sizes) {
        String[] lines = prompt.closeable
                ? wrapLinesWithSuffix(prompt, paint, sizes.maxLineWidth)
                : wrapLines(prompt, paint, sizes.maxLineWidth);
        prompt.lines = lines;
        int rows = lines.length;
        // Example at 3x density, where bodySize = 36 and lineSpacing = 24. Three rows give
        // linesHeight 3*36 + 2*24 = 156 and nextHeight 60.
        prompt.nextHeight = sizes.bodySize + sizes.lineSpacing;
        prompt.linesHeight = rows * sizes.bodySize + (rows - 1) * sizes.lineSpacing;
    }

    static void measureTextOffset(FabPopups.Prompt prompt, FabViewConfig.Sizes sizes) {
        // The title counts only if ArrayUtils.isNotEmpty accepts the one-element array holding it;
        // otherwise titleHeight is 0.
        prompt.titleHeight = ArrayUtils.allNotEmpty(new CharSequence[]{prompt.title})
                ? sizes.titleSize + sizes.paddingVertical : 0;
    }

    /**
     * Wrap the text according to the desired line width. Only wrap by measured length
     * of text.
     *
     * @param prompt    The original text to be layout as lines.
     * @param paint     Body font paint.
     * @param lineWidth Desired line width.
     */
    private static String[] wrapLines(FabPopups.Prompt prompt, Paint paint, int lineWidth) {
        final List<String> splits = new ArrayList<>();
        int length = prompt.content.length();
        // Greedy wrap. From `start` it tries the longest substring first and shrinks `end` until
        // it fits within lineWidth, then begins the next line there. Empty content gives an empty
        // array. If the character at `start` alone is wider than lineWidth, the loop ends and the
        // rest of the text is left out.
        for (int start = 0, end = length; start < end; end--) {
            float width = paint.measureText(prompt.content, start, end);
            if (width > lineWidth) {
                continue;
            }
            splits.add(prompt.content.substring(start, end));
            start = end;
            // Set to length + 1 because the loop's end-- runs before the next check, so the next
            // line starts trying from the full length.
            end = prompt.content.length() + 1;
        }
        final String[] lines = new String[splits.size()];
        for (int i = 0; i < splits.size(); i++) {
            lines[i] = splits.get(i);
        }
        splits.clear();
        return lines;
    }

    /**
     * Only append the click look text to the last line.
     *
     * @param prompt    The prompt model to add text to its last line.
     * @param paint     Body font paint.
     * @param lineWidth Desired line width.
     */
    private static String[] wrapLinesWithSuffix(FabPopups.Prompt prompt, Paint paint, int lineWidth) {
        String[] lines = wrapLines(prompt, paint, lineWidth);
        if (lines.length == 0) {
            return lines;
        }
        String last = lines[lines.length - 1];
        // The comparison is strict, so a last line that would exactly fill lineWidth puts the
        // click-look text on its own line.
        if (paint.measureText(last + clickLookText) < lineWidth) {
            lines[lines.length - 1] = last + clickLookText;
        } else {
            String[] expand = new String[lines.length + 1];
            System.arraycopy(lines, 0, expand, 0, lines.length);
            expand[lines.length] = clickLookText;
            lines = expand;
        }
        return lines;
    }

    /**
     * Draw the background bubble on the view.
     *
     * @param canvas The canvas to draw on.
     */
    private void drawBubble(Canvas canvas) {
        // Background
        resetPaint();
        // The bubble is inset by the offset on the FAB's side, leaving that strip for the arrow.
        bounds.set(layout.leftOffset, layout.topOffset,
                getWidth() - layout.rightOffset, getHeight() - layout.bottomOffset);
        canvas.drawRoundRect(bounds, config.sizes.radius, config.sizes.radius, paint);

        // Top corner
        float apexX = layout.xRatio * getWidth();
        float apexY = layout.yRatio * getHeight();
        float baseX1;
        float baseY1;
        float baseX2;
        float baseY2;
        // Only 1, 2 and 3 are matched here. Any other gravity draws the arrow on the bottom edge.
        if (layout.gravity == 2) {
            // Arrow on the right edge
            apexX = getWidth();
            baseX1 = apexX - config.sizes.radius;
            // Example: radius 24 px gives diagonal (int)(24 * 1.4142135) = 33, so the base spans
            // 16.5 px either side of the apex.
            baseY1 = apexY - config.sizes.diagonal / 2;
            baseX2 = baseX1;
            baseY2 = apexY + config.sizes.diagonal / 2;
        } else if (layout.gravity == 1) {
            // Arrow on the left edge
            apexX = 0;
            baseX1 = apexX + config.sizes.radius;
            baseY1 = apexY - config.sizes.diagonal / 2;
            baseX2 = baseX1;
            baseY2 = apexY + config.sizes.diagonal / 2;
        } else if (layout.gravity == 3) {
            // Arrow on the top edge
            apexY = 0;
            baseX1 = apexX - config.sizes.diagonal / 2;
            baseY1 = apexY + config.sizes.radius;
            baseX2 = apexX + config.sizes.diagonal / 2;
            baseY2 = baseY1;
        } else {
            // Arrow on the bottom edge
            apexY = getHeight();
            baseX1 = apexX - config.sizes.diagonal / 2;
            baseY1 = apexY - config.sizes.radius;
            baseX2 = apexX + config.sizes.diagonal / 2;
            baseY2 = baseY1;
        }

        path.reset();
        path.moveTo(apexX, apexY);
        path.lineTo(baseX1, baseY1);
        path.lineTo(baseX2, baseY2);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Draw the title of the tips.
     *
     * @param canvas The canvas to draw on.
     */
    private void drawTitle(Canvas canvas) {
        if (!ArrayUtils.allNotEmpty(new CharSequence[]{model.title})) {
            return;
        }
        setTitlePaint();
        // drawText takes a baseline, so the cursor is advanced by the text size before drawing.
        canvas.drawText(model.title, layout.leftOffset + config.sizes.padding,
                cursorY += config.sizes.titleSize, paint);

        cursorY += config.sizes.paddingVertical;
    }

    /**
     * Draw the body text.
     *
     * @param canvas The canvas to draw on.
     */
    private void drawBody(Canvas canvas) {
        // More space above the body when there is no title:
        if (!ArrayUtils.allNotEmpty(new CharSequence[]{model.title})) {
            // At this point cursorY is padding + topOffset. With padding 48 and no offset it
            // becomes 72.
            cursorY *= 1.5;
        }
        setBodyPaint();
        String[] bodyLines = model.lines;
        // Every line but the last. The last one is drawn below so the click-look text can be split
        // off.
        for (int i = 0; i < bodyLines.length - 1; i++) {
            canvas.drawText(bodyLines[i], layout.leftOffset + config.sizes.padding,
                    cursorY += config.sizes.bodySize, paint);
            cursorY += config.sizes.lineSpacing;
        }

        if (bodyLines.length == 0) {
            return;
        }
        String last = bodyLines[bodyLines.length - 1];
        int currentY = cursorY + config.sizes.bodySize;
        if (model.closeable) {
            // Strip the appended click look text; it is drawn in its own color
            last = last.substring(0, last.length() - 4);
            float lineWidthWithoutClickLook = paint.measureText(last);
            setClickLookPaint();
            canvas.drawText(clickLookText, config.sizes.padding + lineWidthWithoutClickLook + layout.leftOffset,
                    currentY, paint);
            int xa = (int) (config.sizes.padding + lineWidthWithoutClickLook + layout.leftOffset);
            int xb = (int) (xa + paint.measureText(clickLookText));
            // The hit area runs from the top of the last line to touchSlop below its baseline.
            clickLookRect.set(xa - config.sizes.touchSlop, cursorY,
                    xb + config.sizes.touchSlop, currentY + config.sizes.touchSlop);

        }
        // setClickLookPaint changed the color and alpha, so the body paint is restored before the
        // remaining text.
        setBodyPaint();
        canvas.drawText(last, layout.leftOffset + config.sizes.padding, currentY, paint);
        // This leaves cursorY one line spacing below the last baseline, which drawNext builds on.
        cursorY = currentY + config.sizes.lineSpacing;
    }

    /**
     * Draw the done button to dismiss the tips.
     *
     * @param canvas The canvas to draw on.
     */
    private void drawIcon(Canvas canvas) {
        // The icon to dismiss the tips:
        int mainLeft = getWidth() - config.sizes.margin * 2 - layout.rightOffset;
        // The icon is a square of side `margin`, inset `margin` from the bubble's top-right
        // corner. The touch rect adds touchSlop on every side.
        int mainTop = config.sizes.margin + layout.topOffset;
        int mainRight = getWidth() - config.sizes.margin - layout.rightOffset;
        int mainBottom = config.sizes.margin * 2 + layout.topOffset;
        Drawable icon = config.icons.closeIcon;
        icon.setBounds(mainLeft, mainTop, mainRight, mainBottom);
        // Enable click on icon view
        mainRect.set(mainLeft - config.sizes.touchSlop, mainTop - config.sizes.touchSlop,
                mainRight + config.sizes.touchSlop, mainBottom + config.sizes.touchSlop);
        icon.draw(canvas);
    }

    /**
     * Draw the next text to point to more unread tips.
     *
     * @param canvas The canvas to draw on.
     */
    private void drawNext(Canvas canvas) {
        if (isCompact()) {
            return;
        }
        // nextText is a format string that takes the unread count.
        String buttonText = String.format(nextText, getCount());
        setNextPaint();
        int buttonLeft = (int) (getWidth() - layout.rightOffset - config.sizes.rightMargin
                - paint.measureText(buttonText));
        int buttonTop = cursorY + config.sizes.bodySize;
        // When the view has exactly the default height, the text is pinned `padding` above the
        // bottom instead of following the body.
        if (getHeight() == config.sizes.height) {
            buttonTop = getHeight() - config.sizes.padding;
        }
        canvas.drawText(buttonText, buttonLeft, buttonTop, paint);
        int buttonRight = (int) (buttonLeft + paint.measureText(buttonText));
        nextRect.set(buttonLeft - config.sizes.touchSlop, cursorY,
                buttonRight + config.sizes.touchSlop, buttonTop + config.sizes.touchSlop);
    }

    private void resetPaint() {
        paint.setColor(Color.WHITE);
        // 0xFF * 100 / 100 = 255, fully opaque.
        paint.setAlpha(0xFF * 100 / 100);
    }

    void setBodyPaint() {
        paint.setColor(config.colors.bodyColor);
        // 128 of 255 is about half opacity.
        paint.setAlpha(128);
        paint.setTextSize(config.sizes.bodySize);
    }

    void setTitlePaint() {
        paint.setTextSize(config.sizes.titleSize);
        paint.setColor(config.colors.titleColor);
        paint.setAlpha(0xFF * 100 / 100);
    }

    private void setClickLookPaint() {
        paint.setTextSize(config.sizes.bodySize);
        paint.setColor(config.colors.titleColor);
        paint.setAlpha(0xFF * 100 / 100);
    }

    void setNextPaint() {
        paint.setColor(config.colors.hintColor);
        // 0xFF * 26 / 100 = 66.
        paint.setAlpha(0xFF * 26 / 100);
        paint.setTextSize(config.sizes.bodySize);
    }

    /**
     * The bounds are exclusive, so a touch exactly on an edge misses.
     */
    private boolean contains(Rect rect, float x, float y) {
        return x > rect.left && x < rect.right && y > rect.top && y < rect.bottom;
    }

    private void notifyClick() {
        if (listener != null) {
            listener.onConfirm();
        }
    }

    private float contentHeight() {
        if (isCompact()) {
            return model.linesHeight + model.titleHeight;
        }
        return model.linesHeight + model.titleHeight + model.nextHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (model == null) {
            return;
        }
        // First background bubble
        drawBubble(canvas);

        cursorY = config.sizes.padding + layout.topOffset;
        drawTitle(canvas);
        drawBody(canvas);
        drawIcon(canvas);
        drawNext(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (model == null) {
            return false;
        }
        // Only ACTION_DOWN is hit-tested. Every event is still consumed, so the rest of the
        // gesture keeps coming to this view.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();

        // Where regions overlap, the priority is close icon, then click-look, then next.
        if (contains(mainRect, x, y)) {
            onMainClick(true);
        } else if (model.closeable && contains(clickLookRect, x, y)) {
            notifyClick();
        } else if (hasExtra() && contains(nextRect, x, y)) {
            onMoreClick(true);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width's mode is reused for the height spec as well.
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        if (model == null) {
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(0, mode),
                    MeasureSpec.makeMeasureSpec(0, mode));
        } else {
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(config.sizes.width, mode),
                    MeasureSpec.makeMeasureSpec(computeHeight(), mode));
        }
    }

    /**
     * No-op hooks and defaults. With these, the next text is drawn with count 0 and its taps are
     * ignored because hasExtra is false.
     */
    void onMainClick(boolean confirmed) {
    }

    void onMoreClick(boolean confirmed) {
    }

    boolean isCompact() {
        return false;
    }

    int getCount() {
        return 0;
    }

    boolean hasExtra() {
        return false;
    }

    int computeHeight() {
        if (model == null) {
            return 0;
        }
        int contentHeight = (int) (contentHeight() + config.sizes.padding * 2);
        // Example at 3x density: 156 + 72 + 60 + 2*48 = 384, which is above the 255 px default
        // height and is kept. Shorter content is raised to the full height when there is a title,
        // or else grows by one padding.
        if (contentHeight < config.sizes.height) {
            contentHeight = ArrayUtils.allNotEmpty(new CharSequence[]{model.title})
                    ? config.sizes.height : contentHeight + config.sizes.padding;
        }
        // An arrow on the top or bottom edge adds to the height
        if (layout.gravity == 3 || layout.gravity == 4) {
            // An arrow on the top or bottom edge needs `radius` of extra height.
            contentHeight += config.sizes.radius;
        }

        return contentHeight;
    }

    void setListener(FabPopups.DismissCallback listener) {
        this.listener = listener;
    }

    static class FabViewConfig {
        final Colors colors = new Colors();
        final Sizes sizes = new Sizes();
        final Icons icons = new Icons();

        static class Sizes {
            int width;
            int height;
            int padding;
            int paddingVertical;
            int lineSpacing;
            int margin;
            int rightMargin;
            int titleSize;
            int bodySize;
            int radius;
            int diagonal;
            int maxLineWidth;
            int touchSlop;
        }

        static class Colors {
            int titleColor;
            int bodyColor;
            int hintColor;
        }

        static class Icons {
            Drawable closeIcon;
        }
    }

    static class FabViewBuilder {
        private final Context context;
        private final FabViewConfig config;

        private FabViewBuilder(Context context) {
            this.context = context;
            this.config = new FabViewConfig();
            applyDefaults();
        }

        private void applyDefaults() {
            float dpScale = TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
            float spScale = TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, context.getResources().getDisplayMetrics());

            FabViewConfig.Sizes sizes = config.sizes;

            sizes.padding = (int) (16 * dpScale);
            // Unlike the other paddings, this one is scaled in sp, so it follows the font scale.
            sizes.paddingVertical = (int) (10 * spScale);
            sizes.lineSpacing = (int) (8 * dpScale);
            sizes.margin = sizes.lineSpacing;
            sizes.rightMargin = (int) (22 * dpScale);
            sizes.titleSize = (int) (14 * spScale);
            sizes.bodySize = (int) (12 * spScale);
            sizes.radius = sizes.lineSpacing;
            // This factor is the square root of 2.
            sizes.diagonal = (int) (sizes.radius * 1.4142135F);
            sizes.height = (int) (85 * dpScale);
            sizes.width = (int) (200 * dpScale);
            // Example at 3x density: 600 - 2*48 - 24 = 480 px.
            sizes.maxLineWidth = sizes.width - 2 * sizes.padding - sizes.radius;
            sizes.touchSlop = (int) (10 * dpScale);

            FabViewConfig.Colors colors = config.colors;

            colors.titleColor = Color.parseColor("#ff9515");
            colors.bodyColor = Color.BLACK;
            colors.hintColor = Color.BLACK;

            FabViewConfig.Icons icons = config.icons;

            icons.closeIcon = ResHelper.getDrawable(ResHelper.getDrawableId("m4399_ope_ball_pop_delete"));
        }

        /**
         * The config builder which is used to create bubble view.
         *
         * @return The config of layout, colors, text sizes.
         */
        FabViewConfig getConfig() {
            return config;
        }
    }

    /**
     * Layout info of the bubble tips: the FAB's gravity, the offset on that edge and
     * the ratio of the FAB's center, which are used to draw the background bubble.
     */
    static class BubbleLayout {
        float xRatio;
        float yRatio;
        // Current gravity of the FAB: 1 left, 3 top, 4 bottom, otherwise right
        int gravity;

        int topOffset;
        int rightOffset;
        int bottomOffset;
        int leftOffset;

        /**
         * The main method to set layout params of related tips except its position.
         *
         * @param gravity     FAB gravity.
         * @param gravityEdge The size of the edge with gravity offset.
         */
        void setGravityOffset(int gravity, int gravityEdge) {
            // All four offsets are cleared first, so only the side facing the FAB is nonzero.
            this.gravity = gravity;

            bottomOffset = topOffset = 0;
            rightOffset = leftOffset = 0;

            if (gravity == 1) {
                leftOffset = gravityEdge;
            } else if (gravity == 3) {
                topOffset = gravityEdge;
            } else if (gravity == 4) {
                bottomOffset = gravityEdge;
            } else {
                rightOffset = gravityEdge;
            }
        }

        /**
         * Set position of the FAB's center.
         *
         * @param centerX X ratio of FAB's center.
         * @param centerY Y ratio of FAB's center.
         */
        void setRatio(float centerX, float centerY) {
            xRatio = centerX;
            yRatio = centerY;
        }
    }
}
