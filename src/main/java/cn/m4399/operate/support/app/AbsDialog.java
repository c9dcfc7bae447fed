/*
 * Builds a Dialog whose layout, theme, window animation, width and cancelability all come from a
 * DialogParams filled through its chained setters. The constructor applies the theme and
 * cancelable flag. onCreate sets the content view, applies the animation, sizes the window, then
 * calls initViews and initData in that order, so both hooks can already find views. The view
 * helpers look up ids in that content view, so they only work once onCreate has run. Subclasses
 * read the public text and listener fields of params themselves.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.TextView;

import cn.m4399.operate.ResHelper;

/**
 * A dialog built from {@link DialogParams}: its layout, size, theme and buttons. Subclasses bind
 * their views in {@link #initViews()} and {@link #initData()}.
 */
public abstract class AbsDialog extends Dialog {
    /**
     * Read once in the constructor and again in onCreate, so changes made to it after construction
     * only affect what onCreate reads.
     */
    protected final DialogParams params;

    /**
     * Delegates to the Context constructor, then records the activity so getOwnerActivity returns
     * it.
     */
    public AbsDialog(@NonNull Activity activity, DialogParams params) {
        this((Context) activity, params);
        setOwnerActivity(activity);
    }

    public AbsDialog(@NonNull Context context, DialogParams params) {
        // params must not be null, since its theme is read before the field is even assigned.
        super(context, params.theme);
        this.params = params;
        setCancelable(params.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layout has no default and stays 0 unless DialogParams.layout was called, so it must be
        // set before the dialog is shown.
        setContentView(params.layout);
        // 0 keeps the theme's own window animation.
        if (params.animation != 0) {
            getWindow().setWindowAnimations(params.animation);
        }
        // Runs after setContentView so the window already exists when its layout is changed, and
        // before the hooks so they see the final size.
        adjustWidth();
        initViews();
        initData();
    }

    protected void initViews() {
    }

    protected void initData() {
    }

    /**
     * The width is a dimension resource id, or MATCH_PARENT / WRAP_CONTENT; 0 keeps the theme's.
     */
    protected void adjustWidth() {
        if (params.width == 0) {
            return;
        }
        Window window = getWindow();
        // A positive width is taken as a dimension resource and turned into pixels: a 300dp
        // dimension at density 2 gives 600. MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass through
        // unchanged. The height is always WRAP_CONTENT.
        int width = params.width > 0
                ? getContext().getResources().getDimensionPixelOffset(params.width) : params.width;
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shows the title in the layout's m4399_id_tv_dialog_title when it has one.
     */
    @Override
    public void setTitle(CharSequence title) {
        // Falls back to the window title when the layout has no such view.
        TextView view = findViewById(ResHelper.getViewId("m4399_id_tv_dialog_title"));
        if (view != null) {
            view.setText(title);
        } else {
            super.setTitle(title);
        }
    }

    /**
     * The id must exist in the content view; otherwise findViewById returns null and the call
     * throws.
     */
    protected void setOnClick(int id, View.OnClickListener listener) {
        findViewById(id).setOnClickListener(listener);
    }

    /**
     * Shows the view, or makes it INVISIBLE.
     */
    protected void setInvisibleUnless(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows the view, or makes it GONE.
     */
    protected void setVisibleUnless(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setText(int id, CharSequence text) {
        ((TextView) findViewById(id)).setText(text);
    }

    protected void setTextRes(int id, int resId) {
        ((TextView) findViewById(id)).setText(resId);
    }

    /**
     * A ViewStub can be inflated only once, so call this at most once per stub id.
     */
    protected void inflateStub(int id) {
        ((ViewStub) findViewById(id)).inflate();
    }

    /**
     * The builder of a dialog. As ActionDialog shows them, positiveButton fills the left button
     * (m4399_id_tv_negative) and negativeButton the right one (m4399_id_tv_positive); a title
     * resource goes to messageRes.
     */
    public static class DialogParams {
        /**
         * Must be set; AbsDialog.onCreate passes it straight to setContentView.
         */
        int layout;
        /**
         * 0 keeps the theme's width; see AbsDialog.adjustWidth for the other values.
         */
        int width;
        /**
         * Resolved by name each time a DialogParams is created, unless theme(int) replaces it.
         */
        int theme = ResHelper.getStyleId("m4399.Theme.Dialog.Base");
        int animation;
        /**
         * Dialogs can be cancelled unless cancelable(false) is called.
         */
        boolean cancelable = true;
        public CharSequence title;
        public CharSequence message;
        public CharSequence subtitle;
        public int messageRes;
        public int positiveRes;
        public int negativeRes;
        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnClickListener negativeListener;

        public DialogParams layout(int layout) {
            this.layout = layout;
            return this;
        }

        public DialogParams width(int width) {
            this.width = width;
            return this;
        }

        public DialogParams theme(int theme) {
            this.theme = theme;
            return this;
        }

        public DialogParams animation(int animation) {
            this.animation = animation;
            return this;
        }

        public DialogParams cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogParams title(CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogParams message(int titleRes) {
            this.messageRes = titleRes;
            return this;
        }

        public DialogParams positiveButton(int textRes, DialogInterface.OnClickListener listener) {
            this.positiveRes = textRes;
            this.positiveListener = listener;
            return this;
        }

        public DialogParams positiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.message = text;
            this.positiveListener = listener;
            return this;
        }

        public DialogParams negativeButton(int textRes, DialogInterface.OnClickListener listener) {
            this.negativeRes = textRes;
            this.negativeListener = listener;
            return this;
        }

        public DialogParams negativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.subtitle = text;
            this.negativeListener = listener;
            return this;
        }
    }
}
