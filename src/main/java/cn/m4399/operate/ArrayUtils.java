/*
 * Static text helpers: an emptiness check over several texts, null-to-empty, format strings
 * rendered as HTML, styled spans laid over substituted arguments, date formatting and clipboard
 * copy. The id overloads resolve the string through ResHelper first and then do the same work as
 * their string counterparts.
 */
package cn.m4399.operate;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text helpers over arrays of texts and format arguments.
 */
public class ArrayUtils {

    /** True when no text is null or empty. */
    public static boolean allNotEmpty(CharSequence... texts) {
        // Stops at the first null or empty text; with no texts at all the loop never runs and the
        // result is true.
        for (CharSequence text : texts) {
            if (TextUtils.isEmpty(text)) {
                return false;
            }
        }
        return true;
    }

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    /** The text formatted with args, read as HTML. */
    public static Spanned format(String text, Object... args) {
        // Arguments are substituted before HTML parsing, so markup inside an argument is parsed
        // too; the default locale decides number formatting.
        return Html.fromHtml(String.format(Locale.getDefault(), text, args));
    }

    public static Spanned format(int formatId, Object... args) {
        return format(ResHelper.getString(formatId), args);
    }

    /**
     * The format string filled with the parts' texts, each text carrying its styles.
     */
    @SafeVarargs
    public static Spanned buildSpanned(int formatId, Pair<CharSequence, CharacterStyle[]>... parts) {
        Object[] texts = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            texts[i] = parts[i].first;
        }
        SpannableString spanned = new SpannableString(ResHelper.getFormattedStringById(formatId, texts));
        for (Pair<CharSequence, CharacterStyle[]> part : parts) {
            // A span goes on the first occurrence of the part's text anywhere in the result. For
            // example, with format "%1$s/%2$s" and parts "10" and "1" the result is "10/1", and
            // "1" is styled at index 0 inside "10", not after the slash.
            int start = spanned.toString().indexOf(part.first.toString());
            // A part whose text does not appear in the result, such as an argument the format
            // never uses, gets no span.
            if (start < 0) {
                continue;
            }
            for (CharacterStyle style : part.second) {
                spanned.setSpan(style, start, start + part.first.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spanned;
    }

    public static String formatTime(long millis, String pattern) {
        // A new SimpleDateFormat is built on each call, so calls share no formatter; millis count
        // from the epoch and are shown in the default time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static void copyToClipboard(String text) {
        ClipboardManager manager = (ClipboardManager) AppContext.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The text serves as both the clip's label and its content.
        manager.setPrimaryClip(ClipData.newPlainText(text, text));
    }
}
