/*
 * Base for dialogs that fill the screen with the black full-screen theme and place a back button
 * over subclass content. initViews passes the container to fillContainer and routes the back
 * button to onBackClick, so subclasses supply only those two.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.support.app.AbsDialog;

public abstract class FullscreenDialog extends AbsDialog {
    public FullscreenDialog(@NonNull Context context) {
        // Full width and not cancelable unless a subclass changes it.
        super(context,
                new DialogParams()
                        .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        .layout(ResHelper.getLayoutId("m4399_ope_fullscreen_dialog"))
                        .width(ViewGroup.LayoutParams.MATCH_PARENT)
                        .cancelable(false));
    }

    @Override
    protected final void initViews() {
        fillContainer((FrameLayout) findViewById(ResHelper.getViewId("m4399_ope_id_fl_container")));

        ImageButton back = (ImageButton) findViewById(ResHelper.getViewId("m4399_ope_id_ibtn_back"));
        // Runs after fillContainer so the button moves to the top of its parent's drawing order
        // and stays above the content.
        back.bringToFront();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
    }

    @Override
    protected void initData() {

    }

    protected abstract void fillContainer(@NonNull FrameLayout container);

    protected abstract void onBackClick();
}
