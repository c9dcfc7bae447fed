/*
 * A ScrollView whose height is measured as at most maxHeight while that value is positive, the
 * value coming from a numeric view tag or else from the m4399_dialog_max_content_height dimension.
 */
package cn.m4399.operate.support.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.ResHelper;

/**
 *  Max height: {@link #setMaxHeight(int)}, the default is read from the view's tag
 *  or a dimension resource, can be changed to a specific height which you want.
 */
public class MaxHeightScrollView extends ScrollView {
  private int maxHeight;//最大高度

  public MaxHeightScrollView(Context context) {
    super(context);
    loadMaxHeight();
  }

  public MaxHeightScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadMaxHeight();
  }

  public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    loadMaxHeight();
  }

  private void loadMaxHeight() {
    // Called from each constructor; a non-empty numeric tag is taken as a raw pixel count, e.g.
    // tag "480" gives 480px.
    String hight = (String) this.getTag();
    try {
      if (!TextUtils.isEmpty(hight)) {
        maxHeight = Integer.parseInt(hight);
      } else {
        maxHeight = getResources()
            .getDimensionPixelOffset(
                ResHelper.getDimenId("m4399_dialog_max_content_height"));
      }
    } catch (Exception e) {
      e.printStackTrace();
      maxHeight = getResources()
          .getDimensionPixelOffset(
              ResHelper.getDimenId("m4399_dialog_max_content_height"));
    }
  }

  /**
   * Takes a dimension resource id and converts it to pixels, while setMaxHeightIntValue stores a
   * raw pixel count; neither requests a new layout.
   */
  void setMaxHeight(int pixelValueRes) {
    maxHeight = getResources().getDimensionPixelOffset(pixelValueRes);
  }

  public void setMaxHeightIntValue(int pixel) {
    maxHeight = pixel;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Unlike the Finite variants, the cap replaces the parent's spec whatever its size or mode, so
    // a 300px cap under a 200px EXACTLY offer still measures up to 300px; zero or negative leaves
    // the spec untouched.
    if (maxHeight > 0) {
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
