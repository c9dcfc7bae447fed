/*
 * An EditText whose long press reads the clipboard and, when the first item's text passes
 * CdkActivation.isValidCdk, shows a floating tip above the field; tapping the tip puts the code
 * into the field. PasteTip adds the tip as its own window through WindowManager and measures it to
 * centre it over the field. While showing, it repositions itself on each global layout. The tip is
 * removed on a touch outside its bounds, after pasting, when display replaces it and when the
 * field is detached.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.CdkActivation;
import cn.m4399.operate.ResHelper;

public class InputCdkView extends EditText {
    /**
     * One tip per field, created in the constructor and reused for every display.
     */
    private final PasteTip pasteTip;

    public InputCdkView(final Context context) {
        this(context, null);
    }

    public InputCdkView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        pasteTip = new PasteTip(context, this);
    }

    /**
     * Returns null when the clipboard service, the clip or the first item's text is missing. Only
     * the first item is read.
     */
    @Nullable
    private String getClipboardText() {
        ClipboardManager cm =
                (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        if (cm == null) {
            return null;
        }
        ClipData data = cm.getPrimaryClip();
        if (data != null && data.getItemCount() > 0) {
            // items holding only a uri or an intent have no text
            CharSequence text = data.getItemAt(0).getText();
            return text != null ? text.toString() : null;
        }

        return null;
    }

    @Override
    public boolean performLongClick() {
        pasteFromClipboard();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the tip window before detaching, so it does not stay on screen once the field is
        // gone.
        pasteTip.dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * Returns whether the tip was shown. Whether null or any other text counts as a code is left
     * to CdkActivation.isValidCdk.
     */
    public boolean pasteFromClipboard() {
        final String text = getClipboardText();
        if (CdkActivation.isValidCdk(text)) {
            pasteTip.display(text);
            return true;
        }

        return false;
    }

    /**
     * A paste tool tip floats above the edit text.
     */
    private static class PasteTip {
        /**
         * Added to the tip view's tree in show and removed in dismiss. It keeps the tip aligned
         * when layout passes move things.
         */
        private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        updatePosition();
                    }
                };
        private final Context context;
        private final View tipView;
        private final EditText editText;
        private final WindowManager.LayoutParams layoutParams;
        /**
         * Text written into the field on tap. Each updateText replaces it.
         */
        private String cdkText = "";
        /**
         * The tip's screen rectangle, recomputed by measureBounds. It is used both for the window
         * layout and for the outside-touch test.
         */
        private Rect bounds = new Rect();
        /**
         * True from show until dismiss. It stops updatePosition and dismiss from acting while no
         * tip is shown.
         */
        private boolean showing = false;

        public PasteTip(@NonNull final Context context, @NonNull final EditText editText) {
            this.context = context;
            this.editText = editText;
            this.tipView = View.inflate(context, ResHelper.getLayoutId(
                    "m4399_ea_activation_view_paste_cdk_tool_tip"), null);

            layoutParams = new WindowManager.LayoutParams();
            layoutParams.format = PixelFormat.TRANSLUCENT;
            // START|TOP gravity makes x and y offsets from the top-left, matching the screen
            // coordinates stored in bounds.
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            // Watching outside touches sends touches outside the window to the tip's touch
            // listener. Laying out in screen lets screen coordinates serve as positions.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            tipView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    // Rounds the raw screen coordinates and dismisses when they fall outside
                    // bounds. Returning false leaves touches inside the tip to the click listener.
                    if (!bounds.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
                        dismiss();
                    }

                    return false;
                }
            });
            tipView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Places the cursor at the end of the pasted code.
                    editText.setText(cdkText);
                    editText.setSelection(cdkText.length());
                    dismiss();
                }
            });
        }

        @SuppressLint("SetTextI18n")
        private void updateText(@NonNull final String text) {
            cdkText = text;
            final TextView cdkTextView = (TextView) tipView.findViewById(ResHelper.getViewId(
                    "m4399_ea_id_paste_cdk_text"));
            // The label is the localized prefix string followed directly by the code.
            cdkTextView.setText(
                    context.getString(ResHelper.getStringId("m4399_ea_activation_paste_cdk")) + text);
        }

        private void measureBounds() {
            // Unspecified specs let the tip take its natural size.
            int parentWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int parentHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            tipView.measure(parentWidthMeasureSpec, parentHeightMeasureSpec);
            int popupWidth = tipView.getMeasuredWidth();
            int popupHeight = tipView.getMeasuredHeight();

            // setup offsets for popup
            int[] anchorLocation = new int[2];
            editText.getLocationOnScreen(anchorLocation);

            // Centres the tip over the field and places it directly above. Example: a field at
            // x=100, y=500 with width 400 and a 200x60 tip gives left 200 and top 440, so bounds
            // are (200,440,400,500).
            int left = anchorLocation[0] + (editText.getWidth() - popupWidth) / 2;
            int top = anchorLocation[1] - popupHeight;

            bounds = new Rect(left, top, left + popupWidth, top + popupHeight);
        }

        /**
         * Copies bounds into the window params as a pixel size and offset.
         */
        private void applyLayoutParams() {
            layoutParams.width = bounds.width();
            layoutParams.height = bounds.height();
            layoutParams.x = bounds.left;
            layoutParams.y = bounds.top;
        }

        private void updatePosition() {
            // A global layout can fire after dismiss; nothing is moved then.
            if (!showing) {
                return;
            }
            measureBounds();
            applyLayoutParams();
            // Update failures are ignored and the tip keeps its previous position.
            try {
                WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                window.updateViewLayout(tipView, layoutParams);
            } catch (Exception e) {
            }
        }

        private void show() {
            measureBounds();
            applyLayoutParams();

            try {
                WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                window.addView(tipView, layoutParams);
                // The listener is attached after addView, so layout passes of the tip window keep
                // it positioned.
                tipView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            } catch (Exception e) {
            }

            showing = true;
        }

        private void dismiss() {
            if (showing) {
                try {
                    WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    // removeViewImmediate removes the view at once, so display can add the same
                    // view again straight after.
                    window.removeViewImmediate(tipView);

                    // removeOnGlobalLayoutListener exists from API 16. Below that the listener
                    // stays registered, but updatePosition returns early once showing is false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        tipView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    }
                } catch (Exception e) {
                }

                showing = false;
            }
        }

        /**
         * Shows the tool tip offering to paste the given cdk text.
         */
        public void display(@NonNull String cdkText) {
            // Dismisses first, so a tip already showing is removed before the same view is added
            // again.
            dismiss();
            updateText(cdkText);
            show();
        }
    }
}
