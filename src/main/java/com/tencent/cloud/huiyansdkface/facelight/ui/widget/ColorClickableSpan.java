/*
 * A clickable text span that passes each click to the listener it was given and draws its text in
 * a fixed color, with no underline and no shadow.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.widget;

import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ColorClickableSpan extends ClickableSpan {

    View.OnClickListener clickListener;
    int color;

    public ColorClickableSpan(View.OnClickListener clickListener, int color) {
        this.clickListener = clickListener;
        this.color = color;
    }

    @Override
    public void onClick(@NonNull View widget) {
        // The listener is not checked, so a span built with a null listener throws a
        // NullPointerException when clicked.
        clickListener.onClick(widget);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // The base class first applies the default link color and underline; the three calls after
        // it replace those choices.
        super.updateDrawState(ds);
        ((Paint) ds).setColor(color);
        ((Paint) ds).setUnderlineText(false);
        ((Paint) ds).clearShadowLayer();
    }
}
