/*
 * Custom view that turns a string with a few inline tags into per-character glyphs, wraps them
 * into justified lines and draws them, and reports taps on linked characters. parseText splits the
 * text into Glyph objects. measureHeight measures them with the shared Paint and groups them into
 * Line objects. onDraw paints each line and records every glyph's tap rectangle. Order matters:
 * widths are set only while measuring and tap rectangles only while drawing, so onTouchEvent can
 * match a link only after both passes. Callers fill the view through updateContent or bindContent,
 * which set color, spacing and size before parsing.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文本视图，支持两端对齐与简单富文本标签（font、b、a、br）
 */
public class AlignTextView extends View {
    // 分组：(1)color & (2)text、(3)color & (4)text（粗体）、(5)text（粗体）、(6)href &
    // (7)text、(8)href & (9)color & (10)text、(11)size；<br/> 不带分组
    private final static String TAG_PATTERN =
            "<font\\s+?color=[\"\'](\\S+?)[\"\']\\s*?>(\\S+?)</font\\s*?>|<b\\s*?>\\s*?<font\\s+?color=[\"\'](\\S+?)[\"\']\\s*?>(\\S+?)</font\\s*?>\\s*?</b\\s*?>|<b\\s*?>(\\S*?)</b\\s*?>|<a\\s+?href=[\"\'](\\S+?)[\"\']\\s*?>(\\S+?)</a\\s*?>|<a\\s+?href=[\"\'](\\S+?)[\"\']\\s+?style=[\"\']color:(\\S+?)[\"\']\\s*?>(\\S+?)</a\\s*?>|<font\\s+?size=[\"\'](\\S+?)[\"\']\\s*?/>|<br\\s*?/\\s*?>";

    /**
     * Pixel sizes of one dp and one sp on this display, used to convert every size the setters
     * take.
     */
    private final float dpScale;
    private final float spScale;

    /**
     * Baseline y of each line drawn so far in the current onDraw pass; drawLine reads the previous
     * entry to set the top of a glyph's tap area.
     */
    private final ArrayList<Float> lineBaselines = new ArrayList<>();
    /**
     * Rebuilt on every measure; each Line holds a slice of glyphs and its justification gap.
     */
    private final List<Line> lines = new ArrayList<>();
    /**
     * One entry per character, plus one per size tag and one per line break; rebuilt each time the
     * text is parsed.
     */
    private final List<Glyph> glyphs = new ArrayList<>();
    /**
     * Shared by measuring and drawing; typeface and color are changed per glyph, so each user sets
     * them before use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    private String text;

    private int textColor;
    private float textSize;
    private float paddingHorizontal;
    private float paddingVertical;
    private float lineHeight;
    private float lineSpacing;

    private long lastClickTime;
    private ResultCallback4<String> clickListener;

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        spScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                getResources().getDisplayMetrics());
        dpScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());

        initDefaults();
    }

    /**
     * Starts at 13sp in black with no padding and empty text, which parses to no glyphs; line
     * spacing is a tenth of the text size, e.g. 2.6 px when one sp is 2 px.
     */
    private void initDefaults() {
        textSize = spScale * 13;
        paddingHorizontal = dpScale * 0;
        paddingVertical = dpScale * 0;
        lineSpacing = textSize * 0.1f;

        textColor = Color.BLACK;
        text = "";

        // Metrics are taken after parsing because a size tag in the text can change textSize.
        parseText();
        updateFontMetrics();

        paint.setColor(textColor);
        paint.setTextSize(textSize);
    }

    /**
     * 设置字体大小
     *
     * @param sp 字体大小
     */
    private void setTextSizeSp(float sp) {
        textSize = spScale * sp;
        paint.setTextSize(textSize);
    }

    /**
     * 设置行间距
     *
     * @param dp 行间距
     */
    private void setLineSpacing(float dp) {
        lineSpacing = dpScale * dp;
    }

    /**
     * 设置字体颜色
     *
     * @param color 字体颜色
     */
    private void setTextColor(@ColorInt int color) {
        textColor = color;

        paint.setColor(color);
    }

    /**
     * Null keeps the current text. Otherwise the text is reparsed, the line height is recomputed
     * from the possibly tag-changed size, and a layout is requested because the lines depend on
     * glyph widths.
     */
    private void setText(String text) {
        if (text == null) {
            return;
        }

        this.text = text;

        parseText();
        updateFontMetrics();
        requestLayout();
    }

    /**
     * Copies glyphs from begin inclusive to end exclusive, so the glyph at end, such as a break,
     * is left out.
     */
    private Line buildLine(int begin, int end, float gap) {
        Line line = new Line();
        line.glyphs = new Glyph[end - begin];
        line.spacing = gap;
        for (int i = begin; i < end; i++) {
            line.glyphs[i - begin] = glyphs.get(i);
        }

        return line;
    }

    /**
     * Greedy wrap: glyphs are added until the next one would exceed the width inside the
     * horizontal padding. The line is then closed and its leftover width is spread evenly as an
     * extra gap after each glyph, which justifies it. Lines ended by a break glyph, and the final
     * line, get no gap.
     */
    private float measureHeight(float measureWidth) {
        lines.clear();
        float workWidth = measureWidth - paddingHorizontal * 2;

        float widthSum = 0;
        int beginIndex = 0, lineNum = 0;

        for (int i = 0; i < glyphs.size(); i++) {
            Glyph glyph = glyphs.get(i);
            // A break glyph is never measured and belongs to no line, so it keeps width 0 and
            // never gets tap bounds.
            if (glyph.newline) {
                lines.add(buildLine(beginIndex, i, 0));
                widthSum = 0;
                lineNum += 1;
                beginIndex = i + 1;
                continue;
            }

            if (glyph.bold) {
                paint.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                paint.setTypeface(Typeface.DEFAULT);
            }

            glyph.width = paint.measureText(glyph.text);
            float sum = widthSum + glyph.width;
            // The i > beginIndex test keeps at least one glyph per line, so a glyph wider than the
            // line still lands on a line of its own.
            if (sum > workWidth && i > beginIndex) {
                // The leftover width before this glyph is divided by the line's glyph count; e.g.
                // workWidth 100, nine glyphs summing 90 and a next glyph of 15 give (100 - 105 +
                // 15) / 9, about 1.11 px per glyph.
                float addedSpacing = (workWidth - sum + glyph.width)
                        / (i - beginIndex);
                lines.add(buildLine(beginIndex, i, addedSpacing));
                // The overflowing glyph starts the next line.
                widthSum = glyph.width;
                lineNum += 1;
                beginIndex = i;
            } else {
                widthSum = sum;
            }
        }
        // A last line is always added, so lines is never empty after measuring, even for empty
        // text.
        lines.add(buildLine(beginIndex, glyphs.size(), 0));

        // lineNum + 1 is the line count; e.g. 3 lines of height 20 with spacing 2 and no padding
        // give 3*20 + 2*2 = 64.
        return (lineNum + 1) * lineHeight + lineSpacing * lineNum
                + paddingVertical * 2;
    }

    /**
     * Gives the widest line, counting the padding and the gap after every glyph. For a justified
     * line the gaps fill the leftover width, so it equals the measured width exactly. It relies on
     * measureHeight having filled lines, since Collections.max throws on an empty list.
     */
    private float maxLineWidth() {
        ArrayList<Float> widthSet = new ArrayList<>();

        for (Line line : lines) {
            float lineWidth = paddingHorizontal * 2;
            for (Glyph glyph : line.glyphs) {
                lineWidth += glyph.width + line.spacing;
            }

            widthSet.add(lineWidth);
        }

        return Collections.max(widthSet);
    }

    /**
     * Line height is the top-to-bottom extent of the bold face at the current size, so bold and
     * regular glyphs both fit; the bold typeface left on paint is reset per glyph later.
     */
    private void updateFontMetrics() {
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        lineHeight = fontMetrics.bottom - fontMetrics.top;
    }

    /**
     * All tag matches are collected first, then the text is walked again. Characters between tags
     * become glyphs in textColor, a size tag becomes an empty glyph and a br becomes a break
     * glyph. Tag text is split into one glyph per char, each carrying the token's color, bold flag
     * and link.
     */
    private void parseText() {
        Pattern pattern = Pattern.compile(TAG_PATTERN);

        glyphs.clear();
        List<Token> tokens = new ArrayList<>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            Token markedText = new Token();
            markedText.raw = matcher.group(0);
            // Each find matches one alternative only, so exactly one group branch applies. An
            // unrecognised color string falls back to textColor.
            if (matcher.group(1) != null) {
                markedText.color = parseColorOr(matcher.group(1), textColor);
                markedText.text = matcher.group(2);
            } else if (matcher.group(3) != null) {
                markedText.color = parseColorOr(matcher.group(3), textColor);
                markedText.text = matcher.group(4);
                markedText.bold = true;
            } else if (matcher.group(5) != null) {
                markedText.text = matcher.group(5);
                markedText.bold = true;
                markedText.color = textColor;
            } else if (matcher.group(6) != null) {
                markedText.link = matcher.group(6);
                markedText.text = matcher.group(7);
                markedText.color = textColor;
            } else if (matcher.group(8) != null) {
                markedText.link = matcher.group(8);
                markedText.color = parseColorOr(matcher.group(9), textColor);
                markedText.text = matcher.group(10);
            } else if (matcher.group(11) != null) {
                // 13sp is used when the size value is not a number. The tag resizes the whole
                // view, not just the text after it, because textSize is a single field.
                float size = 13;
                try {
                    size = Float.parseFloat(matcher.group(11));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                setTextSizeSp(size);
                markedText.text = "";
            } else {
                markedText.text = "\n";
            }

            tokens.add(markedText);
        }

        // Each token's raw match is searched from just past the previous one, so identical
        // repeated tags map to successive occurrences in order.
        int start = 0;
        for (Token token : tokens) {
            int end = text.indexOf(token.raw, start);

            while (start < end) {
                Glyph glyph = new Glyph(textColor);
                glyph.text = String.valueOf(text.charAt(start++));
                glyphs.add(glyph);
            }

            if (token.text.isEmpty()) {
                Glyph glyph = new Glyph(textColor);
                glyph.text = "";
                glyphs.add(glyph);
            } else if (token.text.equals("\n")) {
                Glyph glyph = new Glyph(textColor);
                glyph.text = "";
                glyph.newline = true;
                glyphs.add(glyph);
            } else {
                for (char ch : token.text.toCharArray()) {
                    String splittedCh = String.valueOf(ch);

                    Glyph glyph = new Glyph(textColor);
                    glyph.text = splittedCh;
                    glyph.color = token.color;
                    glyph.bold = token.bold;
                    glyph.link = token.link;
                    glyphs.add(glyph);
                }
            }

            start = end + token.raw.length();
        }

        // Characters after the last tag become plain glyphs.
        while (start < text.length()) {
            Glyph glyph = new Glyph(textColor);
            glyph.text = String.valueOf(text.charAt(start++));
            glyphs.add(glyph);
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException for strings it does not recognise, and the
     * fallback is returned then.
     */
    private int parseColorOr(String value, int fallback) {
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Only the size of the width spec is used, as the space to wrap into, and the height spec is
     * ignored. Both dimensions are then forced exact: the width to the widest line and the height
     * to the computed height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float measureHeight = measureHeight(
                MeasureSpec.getSize(widthMeasureSpec));
        float measureWidth = maxLineWidth();
        super.onMeasure(
                MeasureSpec.makeMeasureSpec((int) measureWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) measureHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Stored in pixels; takes effect on the next measure.
     */
    public void setPaddingHorizontal(float dp) {
        this.paddingHorizontal = dpScale * dp;
    }

    public void setPaddingVertical(float dp) {
        this.paddingVertical = dpScale * dp;
    }

    /**
     * Empty or null text hides the view. Color and size are set before setText, so untagged glyphs
     * take the new color and a size tag in the text overrides the textSize argument. Unlike
     * bindContent, it also forces a redraw.
     */
    public void updateContent(String text, @ColorRes int textColor,
                              float lineSpacing, int textSize) {
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        setTextColor(ResHelper.getColor(textColor));
        setLineSpacing(lineSpacing);
        setTextSizeSp(textSize);
        setText(text);
        invalidate();
    }

    /**
     * Same steps as updateContent without the explicit invalidate; setText still requests a
     * layout.
     */
    public void bindContent(String text, @ColorRes int textColor,
                            float lineSpacing, int textSize) {
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        setTextColor(ResHelper.getColor(textColor));
        setLineSpacing(lineSpacing);
        setTextSizeSp(textSize);
        setText(text);
    }

    /**
     * The first baseline is the top padding plus the text size, and each later one moves down by
     * line height plus spacing. A line's baseline is added only after drawLine runs, so for line i
     * the last entry is the baseline of line i - 1.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);

        lineBaselines.clear();
        float baseline = paddingVertical + textSize;
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);

            drawLine(canvas, line, baseline, i);

            lineBaselines.add(baseline);
            baseline += lineHeight + lineSpacing;
        }
    }

    public void setOnALabelClick(ResultCallback4<String> clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * DOWN returns true so that the UP is delivered. An UP more than 500 ms after the down is
     * ignored. Otherwise the first glyph with a link whose drawn bounds hold the point is sent to
     * the listener as AlResult.OK with its link.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastClickTime = System.currentTimeMillis();
                performClick();
                return true;
            case MotionEvent.ACTION_UP:
                if (System.currentTimeMillis() - lastClickTime > 500) {
                    return true;
                }
                float clickX = event.getX(), clickY = event.getY();
                for (Glyph ch : glyphs) {
                    if (ch.xBounds != null && ch.yBounds != null
                            && isInRange(clickX, ch.xBounds[0], ch.xBounds[1])
                            && isInRange(clickY, ch.yBounds[0], ch.yBounds[1])
                            && !TextUtils.isEmpty(ch.link)
                            && clickListener != null) {
                        clickListener
                                .onResult(new AlResult<>(AlResult.OK, ch.link));
                        return false;
                    }
                }
                break;
        }

        return true;
    }

    /**
     * For left <= right, max(left, x) equals min(x, right) only when left <= x <= right; e.g.
     * bounds 10 and 20: x 15 gives 15 and 15, while x 5 gives 10 and 5.
     */
    public boolean isInRange(float bewteen, float left, float right) {
        return Math.max(left, bewteen) == Math.min(bewteen, right);
    }

    /**
     * Draws glyphs left to right, advancing by width plus the line's gap, and records tap bounds.
     * Horizontally these cover the glyph plus its trailing gap; vertically they run from the
     * previous line's baseline, or the view's top for the first line, down to this baseline.
     */
    private void drawLine(Canvas canvas, Line line, float baseline,
                          int lineIndex) {
        final int length = line.glyphs.length;
        float startX = paddingHorizontal;
        for (int i = 0; i < length; i++) {
            Glyph glyph = line.glyphs[i];

            paint.setTypeface(
                    glyph.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            paint.setColor(glyph.color);

            canvas.drawText(glyph.text, startX, baseline, paint);

            glyph.xBounds = new float[]{startX,
                    startX + glyph.width + line.spacing};
            glyph.yBounds = lineIndex == 0 ? new float[]{0, baseline}
                    : new float[]{lineBaselines.get(lineIndex - 1), baseline};

            startX += glyph.width + line.spacing;
        }
    }

    /**
     * Result of one tag match; raw is the whole matched tag and is used to locate the tag in the
     * text.
     */
    private static class Token {
        String text;
        String raw;
        String link;
        int color;
        boolean bold;
    }

    /**
     * width is set by measureHeight and the bounds by drawLine.
     */
    private static class Glyph {
        String text;
        String link;
        float width;
        int color;
        boolean bold;
        boolean newline;

        float[] xBounds;
        float[] yBounds;

        Glyph(int color) {
            this.color = color;
        }
    }

    /**
     * spacing is the extra gap added after each glyph when the line is justified, and 0 for the
     * last line and for lines ended by a break.
     */
    private static class Line {
        Glyph[] glyphs;
        float spacing;
    }
}
