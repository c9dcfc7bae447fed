/*
 * A ScrollView that caps its measured height at maxHeight, read from android:maxHeight in XML and
 * replaceable in code with a dimension resource or a raw pixel count.
 */
package cn.m4399.operate.support.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class FiniteScrollView extends ScrollView {
  private int maxHeight;

  public FiniteScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);

    readMaxHeightAttr(context, attrs);
  }

  private void readMaxHeightAttr(@NonNull Context context, @Nullable AttributeSet attrs) {
    int[] maxHeightAttr = { android.R.attr.maxHeight };
    TypedArray typedArray = context.obtainStyledAttributes(attrs, maxHeightAttr);
    // A missing attribute leaves 0, and then onMeasure limits every positive height offer to at
    // most 0 until a setter supplies a value.
    maxHeight = typedArray.getDimensionPixelSize(0, 0);
    typedArray.recycle();
  }

  /**
   * Takes a dimension resource id and stores its pixel offset; like setMaxHeightPixel, it requests
   * no relayout, so the value applies at the next measure pass.
   */
  void setMaxHeightDip(int maxHeightDimenRes) {
    maxHeight = getResources().getDimensionPixelOffset(maxHeightDimenRes);
  }

  public void setMaxHeightPixel(int pixel) {
    maxHeight = pixel;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // In the layout editor the cap is skipped and the view measures as a plain ScrollView.
    if (isInEditMode()) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    // e.g. an offer of 1000px with maxHeight 400 becomes AT_MOST 400; an offer of 300px keeps its
    // original size and mode.
    if (heightSize > maxHeight) {
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
