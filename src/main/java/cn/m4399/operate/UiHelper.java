/*
 * Builds small pieces of UI in code. It covers a title bar with a title text and, unless a custom
 * title view is given, a return button. It also gives screen width and height in pixels and
 * converts dp to pixels. buildClauseSpan makes a SpannableString in which a declared text and up
 * to four clause names become clickable spans that open matching dialogs. Colors and sizes come
 * from the style in UiConfigManager, with fixed fallback colors where reading the style throws.
 * Each helper is static and builds its result fresh on every call.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class UiHelper {
    private static ArrayList<WeakReference<Activity>> activityRefs;

    /**
     * With a custom title view, the bar skips the fixed 49dp height and holds only that view and
     * the title text. It returns early, without the return button, background color or return
     * drawable. Otherwise the bar is 49dp tall and gets all three.
     */
    public static RelativeLayout createTitleBar(final Context context, View customTitle, int titleId, int imgId, String title, View.OnClickListener listener) {
        UiStyle uiStyle = UiConfigManager.getInstance(context).getStyle();
        RelativeLayout titleBarLl = new RelativeLayout(context);
        int dpToPx = customTitle != null ? -2 : dpToPx(context, 49.0f);
        RelativeLayout.LayoutParams layParent = new RelativeLayout.LayoutParams(-1, dpToPx);
        layParent.addRule(10, -1);
        titleBarLl.setLayoutParams(layParent);
        titleBarLl.setId(titleId);
        TextView headTv = new TextView(context);
        RelativeLayout.LayoutParams layChild = new RelativeLayout.LayoutParams(-2, -2);
        layChild.addRule(13, -1);
        headTv.setLayoutParams(layChild);
        headTv.setTextColor(uiStyle.getNavTextColor());
        headTv.setTextSize(2, uiStyle.getNavTextSize());
        headTv.setText(title);
        // The custom view is added before the title text, so the text, as the later child, is
        // drawn above it.
        if (customTitle != null) {
            titleBarLl.addView(customTitle);
            titleBarLl.addView(headTv);
            return titleBarLl;
        }
        titleBarLl.addView(headTv);
        ImageButton imageButton = new ImageButton(context);
        // The button size comes from the style in dp and is converted to pixels. The 12dp value is
        // only the left margin.
        RelativeLayout.LayoutParams layBtn = new RelativeLayout.LayoutParams(dpToPx(context, uiStyle.getNavReturnImgWidth()), dpToPx(context, uiStyle.getNavReturnImgHeight()));
        layBtn.addRule(9, -1);
        layBtn.addRule(15, -1);
        layBtn.setMargins(dpToPx(context, 12.0f), 0, 0, 0);
        imageButton.setLayoutParams(layBtn);
        imageButton.setId(imgId);
        imageButton.setOnClickListener(listener);
        imageButton.setBackgroundColor(0);
        titleBarLl.addView(imageButton);
        // Only this style read is guarded. If it throws, the bar gets a fixed color instead of
        // failing the whole build.
        try {
            titleBarLl.setBackgroundColor(UiConfigManager.getInstance(context).getStyle().getNavColor());
        } catch (Exception e) {
            titleBarLl.setBackgroundColor(-16742704);
        }
        imageButton.setImageResource(ResHelper.getDrawableId(context, "umcsdk_return_bg"));
        return titleBarLl;
    }

    /**
     * Returns 0 when there is no window manager, because the metrics object is then never filled.
     */
    public static int getScreenWidth(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService("window");
        DisplayMetrics dm = new DisplayMetrics();
        if (manager != null) {
            manager.getDefaultDisplay().getMetrics(dm);
        }
        return dm.widthPixels;
    }

    /**
     * Same fallback as getScreenWidth: 0 when there is no window manager.
     */
    public static int getScreenHeight(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService("window");
        DisplayMetrics dm = new DisplayMetrics();
        if (manager != null) {
            manager.getDefaultDisplay().getMetrics(dm);
        }
        return dm.heightPixels;
    }

    /**
     * Negative values pass through unscaled (-2.0f gives -2), and so does the input if reading the
     * density throws.
     */
    public static int dpToPx(Context context, float dpValue) {
        if (dpValue < 0.0f) {
            return (int) dpValue;
        }
        try {
            float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before truncating rounds to the nearest pixel. For example, 49dp at
            // density 2.75 is 134.75, plus 0.5 is 135.25, which gives 135.
            return (int) ((dpValue * scale) + 0.5f);
        } catch (Exception e) {
            return (int) dpValue;
        }
    }

    /**
     * clauseDialogs and clauseNames must line up by index, with clauseNames at least as long as
     * the number of spans set. A fourth clause span is made only when there are exactly four
     * dialogs. Exceptions are caught and printed, and the string is returned with whatever spans
     * were already set. One example is a name missing from completeText: indexOf then gives -1 and
     * setSpan rejects the range.
     */
    public static SpannableString buildClauseSpan(final Context context, String completeText, String declaredText, final com.cmic.gen.sdk.view.d dialog, final ArrayList<com.cmic.gen.sdk.view.d> clauseDialogs, final ArrayList<String> clauseNames) {
        Logger2.debugFormat("getClauseSpannableString: %s", completeText);
        SpannableString spannableString = new SpannableString(completeText);
        try {
            ClickableSpan thirdClauseSpan = null;
            ClickableSpan fourthClauseSpan = null;
            // All the spans draw the same way: no underline and the style's clause color, with a
            // fixed color if reading the style throws. They differ only in which dialog onClick
            // shows.
            ClickableSpan declaredSpan = new ClickableSpan() {
                @Override // android.text.style.CharacterStyle
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    try {
                        ds.setColor(UiConfigManager.getInstance(context).getStyle().getClauseColor());
                    } catch (Exception ignored) {
                        ds.setColor(-16007674);
                    }
                }

                @Override // android.text.style.ClickableSpan
                public void onClick(View widget) {
                    // A null dialog is ignored, and a tap while the dialog is already showing does
                    // nothing.
                    if (dialog != null && !dialog.isShowing()) {
                        dialog.show();
                    }
                }
            };
            // Clause spans are created only for the dialogs supplied, and the rest stay null. They
            // are never passed to setSpan, because the same size checks guard the setSpan calls
            // below.
            ClickableSpan firstClauseSpan = clauseDialogs.size() >= 1 ? new ClickableSpan() {
                @Override // android.text.style.CharacterStyle
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    try {
                        ds.setColor(UiConfigManager.getInstance(context).getStyle().getClauseColor());
                    } catch (Exception ignored) {
                        ds.setColor(-16007674);
                    }
                }

                @Override // android.text.style.ClickableSpan
                public void onClick(View widget) {
                    if (clauseDialogs.get(0) != null && !clauseDialogs.get(0).isShowing()) {
                        clauseDialogs.get(0).show();
                    }
                }
            } : null;
            ClickableSpan secondClauseSpan = clauseDialogs.size() >= 2 ? new ClickableSpan() {
                @Override // android.text.style.CharacterStyle
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    try {
                        ds.setColor(UiConfigManager.getInstance(context).getStyle().getClauseColor());
                    } catch (Exception ignored) {
                        ds.setColor(-16007674);
                    }
                }

                @Override // android.text.style.ClickableSpan
                public void onClick(View widget) {
                    if (clauseDialogs.get(1) != null && !clauseDialogs.get(1).isShowing()) {
                        clauseDialogs.get(1).show();
                    }
                }
            } : null;
            if (clauseDialogs.size() >= 3) {
                thirdClauseSpan = new ClickableSpan() {
                    @Override // android.text.style.CharacterStyle
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        try {
                            ds.setColor(UiConfigManager.getInstance(context).getStyle().getClauseColor());
                        } catch (Exception ignored) {
                            ds.setColor(-16007674);
                        }
                    }

                    @Override // android.text.style.ClickableSpan
                    public void onClick(View widget) {
                        if (clauseDialogs.get(2) != null && !clauseDialogs.get(2).isShowing()) {
                            clauseDialogs.get(2).show();
                        }
                    }
                };
            }
            if (clauseDialogs.size() == 4) {
                fourthClauseSpan = new ClickableSpan() {
                    @Override // android.text.style.CharacterStyle
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        try {
                            ds.setColor(UiConfigManager.getInstance(context).getStyle().getClauseColor());
                        } catch (Exception ignored) {
                            ds.setColor(-16007674);
                        }
                    }

                    @Override // android.text.style.ClickableSpan
                    public void onClick(View widget) {
                        if (clauseDialogs.get(3) != null && !clauseDialogs.get(3).isShowing()) {
                            clauseDialogs.get(3).show();
                        }
                    }
                };
            }
            UiConfigManager.getInstance(context).getStyle();
            // The declared text is matched at its first occurrence anywhere in completeText,
            // separately from the clause searches.
            int declaredStart = completeText.indexOf(declaredText);
            spannableString.setSpan(declaredSpan, declaredStart, declaredText.length() + declaredStart, 34);
            int firstStart = 0;
            int secondStart = 0;
            int thirdStart = 0;
            if (clauseDialogs.size() >= 1) {
                String clause = clauseNames.get(0);
                firstStart = completeText.indexOf(clause);
                spannableString.setSpan(firstClauseSpan, firstStart, clause.length() + firstStart, 34);
                secondStart = firstStart;
            }
            if (clauseDialogs.size() >= 2) {
                // Each clause is searched from just past the previous one, so the names must
                // appear in list order, and a repeated name links separate occurrences. Example:
                // in "A and B and A" with names A, B, A, B is found from index 1 at 6. The second
                // A is then searched from 7 and found at 12.
                int searchFrom = firstStart + clauseNames.get(0).length();
                String clause = clauseNames.get(1);
                secondStart = completeText.indexOf(clause, searchFrom);
                spannableString.setSpan(secondClauseSpan, secondStart, clause.length() + secondStart, 34);
            }
            if (clauseDialogs.size() >= 3) {
                int searchFrom = secondStart + clauseNames.get(1).length();
                String clause = clauseNames.get(2);
                thirdStart = completeText.indexOf(clause, searchFrom);
                spannableString.setSpan(thirdClauseSpan, thirdStart, clause.length() + thirdStart, 34);
            }
            if (clauseDialogs.size() == 4) {
                int searchFrom = thirdStart + clauseNames.get(2).length();
                String clause = clauseNames.get(3);
                int fourthStart = completeText.indexOf(clause, searchFrom);
                spannableString.setSpan(fourthClauseSpan, fourthStart, clause.length() + fourthStart, 34);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spannableString;
    }
}
