/*
 * Builds the clause text for an auth page as a SpannableStringBuilder with colored and clickable
 * item names. buildText fills the notice text with the item names as arguments. It then finds each
 * name's first occurrence and sets a color span and, for link items, a click span over it.
 * Subclasses supply resolveActivity, used at click time to find the host, and onLinkClick, which
 * receives the tapped link.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

/**
 * 可点击文本跨度的创建工厂。
 * <p>
 * 需要实现 {@link #onLinkClick(Activity, PrivacyNotice.PrivacyLink)} 和 {@link #resolveActivity(View)}。
 */
public abstract class LinkSpanFactory {
    /**
     * Replaces the default link styling without calling super, setting only the underline off.
     * Text color comes only from other spans, such as the item's color span.
     */
    private abstract static class PlainLinkSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            // 不带下划线
            ds.setUnderlineText(false);
        }
    }

    private PlainLinkSpan createLinkSpan(final PrivacyNotice.PrivacyLink link) {
        return new PlainLinkSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // The host is resolved on each click, and a null or finishing activity ends the
                // click silently.
                final Activity hostActivity = resolveActivity(widget);
                if (!PackageChecker.isActivityAlive(hostActivity)) {
                    return;
                }

                // Exceptions from the subclass callback are printed and swallowed, so a failing
                // handler does not crash the click.
                try {
                    onLinkClick(hostActivity, link);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Fills the notice's own format string with the item names in order, or the string resource by
     * id when no text is set. For example, "Read %s and %s" with names A and B gives "Read A and
     * B".
     */
    private String formatText(PrivacyNotice notice) {
        final PrivacyNotice.PrivacyItem[] items = notice.getItems();
        final String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = items[i].getName();
        }
        return notice.getText() != null ? String.format(notice.getText(), names)
                : ResHelper.getFormattedStringById(notice.getTextResId(), names);
    }

    /**
     * 文字里包含的所有 SpannableString。包括：
     * <ol>
     * <li>有色字体：{@link PrivacyNotice.PrivacyItem}</li>
     * <li>可点击字体：{@link PrivacyNotice.PrivacyLink}</li>
     * </ol>
     *
     * @param config 授权页配置
     * @return 条款文本 SpannableString
     */
    public SpannableStringBuilder buildText(AuthPageConfig2 config) {
        final PrivacyNotice notice = config.getClauseText();

        final String text = formatText(notice);
        final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);

        try {
            final PrivacyNotice.PrivacyItem[] items = notice.getItems();
            for (PrivacyNotice.PrivacyItem item : items) {
                final String name = item.getName();
                // Only the first occurrence of a name is styled. If the name is absent, start is
                // -1 and setSpan throws, so the catch below ends styling for this item and all
                // later ones.
                final int start = text.indexOf(name);
                // 带颜色的文字
                if (item.getColor() != 0) {
                    // SPAN_EXCLUSIVE_INCLUSIVE makes text inserted at the span's end take the span
                    // too.
                    stringBuilder.setSpan(new ForegroundColorSpan(item.getColor()), start,
                            start + name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                // 同时是 link
                if (item instanceof PrivacyNotice.PrivacyLink) {
                    stringBuilder.setSpan(createLinkSpan((PrivacyNotice.PrivacyLink) (item)),
                            start, start + name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stringBuilder;
    }

    /**
     * 解析当前 View 的 Activity。
     *
     * @param view 当前点击的 View
     */
    public abstract Activity resolveActivity(View view);

    /**
     * 隐私条款被点击的回调。
     *
     * @param link 点击的条款
     */
    protected abstract void onLinkClick(Activity host, PrivacyNotice.PrivacyLink link);
}
