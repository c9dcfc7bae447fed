/*
 * Builds the body of a dialog with up to two action buttons from its DialogParams. initData picks
 * the title and inflates each button's stub only when that button has text or a text resource. It
 * then wires the button's click listener and styles the row: a divider between two buttons, a
 * single-button background when only one exists, and hidden action areas when there are none.
 * setButtonListener turns a view click into a DialogInterface callback that carries this dialog
 * and a button code.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ResHelper;

public abstract class ActionDialog extends AbsDialog {

    public ActionDialog(@NonNull Activity context, DialogParams params) {
        super(context, params);
    }

    /**
     * A field counts as present when its text is non-empty or its resource id is positive, so a
     * resource id of 0 means absent.
     */
    private boolean hasContent(CharSequence text, int res) {
        return !TextUtils.isEmpty(text) || res > 0;
    }

    @Override
    protected void initData() {
        // Title order: params.title first, then params.messageRes; with neither, the title view is
        // hidden only if the layout gave it no text of its own.
        if (null != params.title) {
            setTitle(params.title);
        } else if (params.messageRes > 0) {
            setTitle(params.messageRes);
        } else {
            TextView title = findViewById(ResHelper.getViewId("m4399_id_tv_dialog_title"));
            if (null != title && TextUtils.isEmpty(title.getText())) {
                title.setVisibility(View.GONE);
            }
        }

        // The negative button takes params.message or else params.positiveRes; the positive button
        // takes params.subtitle or else params.negativeRes.
        boolean negative = hasContent(params.message, params.positiveRes);
        boolean positive = hasContent(params.subtitle, params.negativeRes);
        boolean hasButton = negative || positive;

        if (negative) {
            inflateStub(ResHelper.getViewId("m4399_id_stub_negative_container"));
            // Literal text wins over the resource; for example, message "OK" with positiveRes also
            // set shows "OK".
            if (TextUtils.isEmpty(params.message)) {
                setTextRes(ResHelper.getViewId("m4399_id_tv_negative"), params.positiveRes);
            } else {
                setText(ResHelper.getViewId("m4399_id_tv_negative"), params.message);
            }
            if (params.positiveListener != null) {
                setButtonListener(ResHelper.getViewId("m4399_id_tv_negative"),
                        BUTTON_NEGATIVE, params.positiveListener);
            }
        }

        if (positive) {
            inflateStub(ResHelper.getViewId("m4399_id_stub_positive_container"));
            if (TextUtils.isEmpty(params.subtitle)) {
                setTextRes(ResHelper.getViewId("m4399_id_tv_positive"), params.negativeRes);
            } else {
                setText(ResHelper.getViewId("m4399_id_tv_positive"), params.subtitle);
            }
            if (params.negativeListener != null) {
                setButtonListener(ResHelper.getViewId("m4399_id_tv_positive"),
                        BUTTON_POSITIVE, params.negativeListener);
            }
        }

        setVisibleUnless(ResHelper.getViewId("m4399_id_dialog_actions_container"),
                hasButton);

        if (negative && positive) { // Both.
            // The divider stub is inflated only on this path, so one button or none leaves no
            // divider.
            inflateStub(ResHelper.getViewId("m4399_id_stub_vertical_divider"));
        } else {
            if (negative) {
                // A lone negative button also gets the primary color; a lone positive button only
                // gets the single-button background.
                TextView view = (TextView) findViewById(ResHelper.getViewId("m4399_id_tv_negative"));
                view.setTextColor(ResHelper.getColor(ResHelper.getColorId("m4399_color_primary")));
                view.setBackgroundResource(ResHelper.getDrawableId("m4399_ope_support_dialog_btn_single_bg"));
            }
            if (positive) {
                findViewById(ResHelper.getViewId("m4399_id_tv_positive")).setBackgroundResource(
                        ResHelper.getDrawableId("m4399_ope_support_dialog_btn_single_bg"));
            }

            if (!hasButton) { // Neither.
                // Both views are null-checked because a layout may not contain them; hiding them
                // removes the empty button area.
                View container = findViewById(ResHelper.getViewId("m4399_id_ll_container"));
                if (null != container) {
                    container.setVisibility(View.GONE);
                }
                View divider = findViewById(ResHelper.getViewId("m4399_id_divider"));
                if (null != divider) {
                    divider.setVisibility(View.GONE);
                }
            }
        }

        // Width is adjusted last, after every stub is inflated and every visibility is set.
        adjustWidth();
    }

    /**
     * Does nothing when the id is not found in this dialog; otherwise a click calls listener with
     * this dialog and which, for example BUTTON_NEGATIVE for the negative text view.
     */
    protected void setButtonListener(int buttonId, final int which, final DialogInterface.OnClickListener listener) {
        View button = findViewById(buttonId);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(ActionDialog.this, which);
                }
            });
        }
    }
}
