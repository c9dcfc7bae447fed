/*
 * A LinearLayout whose height is capped at the m4399_dialog_finite_height dimension whenever the
 * parent offers more than that.
 */
package cn.m4399.operate.support.component;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.m4399.operate.ResHelper;

public class FiniteLinearLayout  extends LinearLayout {
  public FiniteLinearLayout(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    //限定高度
    int maxHeight;
    // In the layout editor the dimension is read from the view's own resources rather than through
    // ResHelper.
    if (isInEditMode()) {
      maxHeight = getResources()
          .getDimensionPixelOffset(ResHelper.getDimenId("m4399_dialog_finite_height"));

    } else {
      maxHeight = ResHelper.getDimenPixelOffset(ResHelper.getDimenId("m4399_dialog_finite_height"));
    }

    // Only an offered size above the cap is replaced, and the new spec is AT_MOST, so shorter
    // content keeps its own height; e.g. 900px offered with a 600px cap measures at most 600px.
    if (heightSize > maxHeight) {
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
