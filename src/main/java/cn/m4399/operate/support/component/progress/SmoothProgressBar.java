/*
 * A ProgressBar that animates forward to a new progress value instead of jumping to it, at 10 ms
 * per progress unit, and can hide itself once it reaches its maximum. simulateProgress picks a
 * random target just under the maximum and sends it through the same path.
 */
package cn.m4399.operate.support.component.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import java.util.Random;

public class SmoothProgressBar extends ProgressBar {

  private static final int MS_PER_PROGRESS = 10;

  public SmoothProgressBar(Context context) {
    super(context);
  }

  public SmoothProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SmoothProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  private static int clampProgress(int progress, int max) {
    return progress < 0 ? 0 : Math.min(progress, max);
  }

  /**
   * 平滑地更改ProgressBar的进度值
   *
   * @param targetProgress 目标进度
   * @param finiteVisible  是否在进度到达最大值之后隐藏该ProgressBar
   */
  @Keep
  public synchronized void changeProgress(final int targetProgress, boolean finiteVisible) {
    // An indeterminate bar has no progress value to animate, so the call is ignored.
    if (isIndeterminate()) {
      return;
    }

    int currProgress = getProgress();
    int targetProgressClamped = clampProgress(targetProgress, getMax());
    // Only forward moves animate: a target at or below the current value, after clamping to
    // 0..max, is dropped, so progress never moves backward here.
    if (targetProgressClamped <= currProgress) {
      return;
    }

    // e.g. going from 20 to 70 the animation runs 10 * 50 = 500 ms.
    int duration = MS_PER_PROGRESS * Math.abs(targetProgress - currProgress);

    ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress", currProgress, targetProgress);
    animator.setDuration(duration);
    if (finiteVisible) {
      animator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          // Checked when the animation ends, against the max at that moment.
          if (targetProgress == getMax()) {
            setVisibility(GONE);
          }
        }
      });
    }

    // Reuses the bar's own interpolator so the animated motion matches its configured style.
    animator.setInterpolator(getInterpolator());
    animator.start();

    super.setProgress(targetProgress);
  }

  public void simulateProgress(int extraProgress) {
    // max - extraProgress ~ max
    Random random = new Random();
    // Requires extraProgress > 0, since Random.nextInt throws otherwise; the target lies in max -
    // extraProgress to max - 1, e.g. max 100 and extra 10 give 90..99.
    int toProgress = random.nextInt(extraProgress) + getMax() - extraProgress;

    changeProgress(toProgress, false);
  }
}
