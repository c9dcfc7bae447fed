package cn.m4399.operate;

import android.graphics.drawable.Drawable;
import android.support.v4.widget.CircularProgressDrawable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Spinning progress on image views.
 */
public class AnimUtils {

    /**
     * Shows and starts a circular progress in the view's color.
     *
     * @param style {@link CircularProgressDrawable#LARGE} (0) or {@link CircularProgressDrawable#DEFAULT} (1)
     */
    public static void startProgressAnim(ImageView view, int color, int style) {
        CircularProgressDrawable progress = new CircularProgressDrawable(view.getContext());
        progress.setStyle(style);
        progress.setColorSchemeColors(color);
        view.setImageDrawable(progress);
        progress.start();
    }

    public static void stopProgressAnim(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable instanceof CircularProgressDrawable) {
            ((CircularProgressDrawable) drawable).stop();
        }
    }

    /** Turns the view's own image round and round. */
    public static void startLoading(ImageView view) {
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        view.startAnimation(rotate);
    }
}
