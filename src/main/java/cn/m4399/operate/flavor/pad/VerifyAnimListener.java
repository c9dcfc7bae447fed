/*
 * Ties the collapse animation to the end of the check: when it starts, it swaps the verify views
 * for the success views, and 800 ms after it ends it posts VerifyDoneRunnable on the layout.
 */
package cn.m4399.operate.flavor.pad;

import android.animation.Animator;
import android.widget.RelativeLayout;

import cn.m4399.operate.ResHelper;

class VerifyAnimListener implements Animator.AnimatorListener {
    final RelativeLayout layout;
    final CheckFragment fragment;

    VerifyAnimListener(CheckFragment fragment, RelativeLayout layout) {
        this.fragment = fragment;
        this.layout = layout;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        fragment.setInvisibleUnless(ResHelper.getViewId("m4399_pad_verify_container"), false);
        fragment.setInvisibleUnless(ResHelper.getViewId("m4399_pad_success"), true);
        fragment.setInvisibleUnless(ResHelper.getViewId("m4399_pad_tv_verify_pass_tip"), true);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        layout.postDelayed(new VerifyDoneRunnable(this), 800L);
    }

    /**
     * Empty, because Animator still calls onAnimationEnd after a cancel, so success is posted
     * anyway.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
