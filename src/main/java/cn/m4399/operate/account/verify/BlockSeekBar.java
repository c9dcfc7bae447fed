/*
 * Draws the captcha drag bar and turns touches on its thumb into progress reports. The canvas is
 * shifted right by a 3dp margin, and then the passed area, its outline, the remaining track, an
 * optional hint and a thumb bitmap chosen by state are drawn. A touch that goes down inside the
 * thumb starts a drag. Moves update progress and report it multiplied by the scale from setMax,
 * and lifting reports the end of the drag. The host places the thumb with setProgress, jumpTo or
 * animateTo, and the animated path shows the fail state until it ends, when the state returns to
 * idle.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.ResHelper;

/**
 * 滑动验证码的拖动条，按状态绘制轨道与滑块：
 * - 普通；
 * - 拖动中；
 * - 失败（复位动画）；
 * - 成功；
 */
public class BlockSeekBar extends View {
  /* 默认 */
  private static final int STATE_IDLE = 0;
  /* 拖动 */
  private static final int STATE_DRAGGING = 1;
  /* 失败 */
  private static final int STATE_FAIL = 2;
  /* 成功 */
  private static final int STATE_SUCCESS = 3;

  /** 左侧边距，绘制前画布向右平移该距离 */
  private final int sideMargin;
  /** 绘画器对象 */
  private final Paint paint;
  /** 普通状态的滑块 */
  private final Bitmap thumbNormal;
  /** 成功状态的滑块 */
  private final Bitmap thumbSuccess;
  /** 失败状态的滑块 */
  private final Bitmap thumbFail;
  /** 轨道为空时显示的提示文字 */
  private final String tipText;
  /** 非失败状态下已拖过区域的填充色 */
  private final int normalFillColor;
  /** 失败状态下已拖过区域的填充色 */
  private final int successFillColor;
  /** 未拖过区域的填充色 */
  private final int idleColor;
  /** 提示文字颜色 */
  private final int tipTextColor;
  /** 非失败状态下已拖过区域的描边色 */
  private final int successStrokeColor;
  /** 失败状态下已拖过区域的描边色 */
  private final int failStrokeColor;
  /** 轨道右侧的留白 */
  private final int trailingInset;
  /** 滑块半径 */
  private final int thumbRadius;

  /* 触摸，进度更新调整  */
  /** 滑块当前位置 */
  private int progress;
  /** 视图宽度（取自 layout_width） */
  private int viewWidth;
  /** 视图高度（取自 layout_height） */
  private final int viewHeight;
  /** 是否响应触摸 */
  private boolean touchable;
  /** 首次设置的进度，作为轨道起点 */
  private int originX;

  /** 当前拖动过程的拖动状态 */
  private int state;
  /** 触摸事件监听 */
  private SeekListener listener;
  /** 进度变更动画 */
  private final ValueAnimator animator;
  // 外部进度与滑块位置之间的比例
  private float scale;
  /** 是否正处于拖动过程中 */
  private boolean dragging;

  /** 描边线宽，1dp */
  private final int strokeWidth;
  /** 圆角半径，4dp */
  private final int cornerRadius;

  public BlockSeekBar(Context contxt, AttributeSet attrs) {
    this(contxt, attrs, 0);
  }

  /**
   * Reads the declared size, builds the paint, makes three thumb bitmaps sized to the declared
   * height, and wires the progress animator whose listeners drive the fail and idle states.
   */
  public BlockSeekBar(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    this.progress = 0;
    this.touchable = true;
    this.state = STATE_IDLE;

    // 结束动画配置时长与赋值
    this.animator = ValueAnimator.ofInt();
    // A scale of 1 makes progress and reported values equal until setMax is called.
    this.scale = 1;
    this.dragging = false;

    // 左侧边距 3dp
    float oneDp = TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    this.sideMargin = (int) (oneDp * 3);

    // 宽高取自布局中声明的 layout_width 与 layout_height
    int[] attributes = new int[]{
        android.R.attr.layout_width,
        android.R.attr.layout_height
    };

    TypedArray typedArray = context.obtainStyledAttributes(attributeSet, attributes);
    // -1 when the layout omits the attribute; the track end and setMax use this declared width
    // rather than the measured one.
    this.viewWidth = typedArray.getDimensionPixelSize(0, -1);
    this.viewHeight = typedArray.getDimensionPixelSize(1, -1);
    typedArray.recycle();

    // 颜色配置
    this.normalFillColor = Color.parseColor("#DFF6ED");
    this.successFillColor = Color.parseColor("#FFDEDA");
    this.idleColor = Color.parseColor("#F5F5F5");
    this.tipTextColor = Color.parseColor("#42000000");
    this.successStrokeColor = Color.parseColor("#27c089");
    this.failStrokeColor = Color.parseColor("#FF5B45");
    // 轨道右侧留白 9dp
    this.trailingInset = (int) (oneDp * 9);
    this.tipText = context.getString(ResHelper.getStringId("m4399_ope_verify_seek_tip"));

    // 描边线宽
    this.strokeWidth = ResHelper.dpToPx(1.0F);
    // 圆角半径
    this.cornerRadius = ResHelper.dpToPx(4.0F);

    // 滑块在普通、成功、失败三种状态下的图片
    Drawable thumbStart =
        ContextCompat.getDrawable(context, ResHelper.getDrawableId("m4399_ope_block_captcha_bar_start"));
    Drawable thumbSuccess =
        ContextCompat.getDrawable(context, ResHelper.getDrawableId("m4399_ope_block_captcha_bar_success"));
    Drawable thumbFail =
        ContextCompat.getDrawable(context, ResHelper.getDrawableId("m4399_ope_block_captcha_bar_fail"));

    // 滑块直径等于视图高度
    this.thumbRadius = viewHeight / 2;

    // Each thumb bitmap is an ARGB_8888 square of side 2 * thumbRadius, for example 80 px for an
    // 80 px tall bar.
    this.thumbNormal = drawToBitmap(thumbStart, thumbRadius * 2, thumbRadius * 2);

    // 缺少资源时退回普通滑块图
    if (thumbSuccess == null) {
      this.thumbSuccess = thumbNormal;
    } else {
      this.thumbSuccess = drawToBitmap(thumbSuccess,
          thumbRadius * 2, thumbRadius * 2);
    }

    // 缺少资源时退回普通滑块图
    if (thumbFail == null) {
      this.thumbFail = thumbNormal;
    } else {
      this.thumbFail = drawToBitmap(thumbFail, thumbRadius * 2, thumbRadius * 2);
    }

    float oneSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());

    // 向绘制器传入参数
    this.paint.setStrokeWidth(4 * trailingInset);
    this.paint.setTextSize(12 * oneSp);
    this.paint.setTextAlign(Paint.Align.CENTER);

    this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    // 动画属性
    this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        // Every frame forces the fail state, so the whole animated move is drawn with the fail
        // thumb and colours.
        state = STATE_FAIL;
        progress = (int) animation.getAnimatedValue();
        invalidate();
      }
    });
    this.animator.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        // A running animation that is cancelled also reaches this end callback, so jumpTo and
        // animateTo drop the fail state before moving on.
        state = STATE_IDLE;
      }

      @Override public void onAnimationStart(Animator animation) {
        state = STATE_FAIL;
      }
    });
    this.animator.setDuration(300);
  }

  /** 将图片资源绘制成指定尺寸的位图 */
  private static Bitmap drawToBitmap(Drawable image, int width, int height) {
    // ARGB_8888 keeps any transparency the drawable has around the thumb.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    image.setBounds(0, 0, width, height);
    Canvas canvas = new Canvas(bitmap);
    image.draw(canvas);
    return bitmap;
  }

  /**
   * 依次绘制已拖过区域的填充与描边、未拖过区域、提示文字和滑块
   */
  @Override protected void onDraw(Canvas canvas) {
    // 滑块纵向居中
    int center = getHeight() / 2;

    canvas.save();
    // All drawing below uses coordinates shifted by sideMargin; onTouchEvent adds the same margin
    // back when hit-testing.
    canvas.translate(sideMargin, 0);

    /* 已拖过区域的填充 */
    if (state == STATE_FAIL) {
      paint.setColor(successFillColor);
    } else {
      paint.setColor(normalFillColor);
    }
    paint.setStyle(Paint.Style.FILL);

    // 21 以下不支持该 drawRoundRect 重载，改画矩形
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      canvas.drawRect(originX, 0, originX * 2 + progress, getHeight(), paint);
    } else {
      canvas.drawRoundRect(originX, 0, originX * 2 + progress, getHeight(), cornerRadius, cornerRadius, paint);
    }

    /* 已拖过区域的描边 */
    paint.setStyle(Paint.Style.STROKE);

    if (state == STATE_FAIL) { // 失败
      paint.setColor(failStrokeColor);
    } else { // 其他状态
      paint.setColor(successStrokeColor);
    }

    paint.setStrokeWidth(strokeWidth);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      canvas.drawRect(originX, 0, originX * 2 + progress, getHeight(), paint);
    } else {
      // On API 21+ the outline is inset by the stroke width at top and bottom, so the 1dp stroke
      // stays within the view's height.
      canvas.drawRoundRect(originX, strokeWidth, originX * 2 + progress,
          getHeight() - strokeWidth, cornerRadius, cornerRadius, paint);
    }

    /* 未拖过区域 */
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(idleColor);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      // The idle track runs from originX + progress to viewWidth - trailingInset, so it shrinks as
      // the thumb moves right.
      canvas.drawRect(originX + progress, 0, viewWidth - trailingInset, getHeight(), paint);
    } else {
      canvas.drawRoundRect(originX + progress, 0, viewWidth - trailingInset,
          getHeight(), cornerRadius,
          cornerRadius, paint);
    }

    /* 只在滑块处于起点时显示提示文字 */
    int viewCenterY;
    // The check is exact equality, so after jumpTo(0) with a non-zero originX the hint stays
    // hidden.
    if (progress == originX) {
      paint.setColor(tipTextColor);

      Paint.FontMetrics metric = paint.getFontMetrics();
      float top = metric.top;
      float bottom = metric.bottom;
      // 由字体度量求出使文字纵向居中的基线位置
      viewCenterY = (int) ((getHeight() >> 1) - top / 2 - bottom / 2);

      // The text is centred on half the declared width, measured in the shifted canvas.
      canvas.drawText(tipText, viewWidth >> 1, viewCenterY, paint);
    }

    /* 按状态选择滑块图片 */
    Bitmap thumb = thumbNormal;

    if (state == STATE_FAIL) {
      thumb = thumbFail;
    } else if (state == STATE_SUCCESS) {
      thumb = thumbSuccess;
    }

    // The thumb's left edge sits at progress, and the thumb is centred vertically on the actual
    // height.
    canvas.drawBitmap(thumb, progress, center - thumbRadius, null);
    canvas.restore();
  }

  /** 处理滑块的按下、拖动与抬起 */
  @Override public boolean onTouchEvent(MotionEvent event) {
    if (!touchable) {
      // Returning false on the down event means the rest of this gesture is not delivered here.
      return false;
    }

    int x = (int) event.getX();
    int y = (int) event.getY();

    int w = getWidth();
    int h = getHeight();

    int thumbY = h / 2;

    switch (event.getAction()) {
      // 按在滑块上时进入拖动状态
      case MotionEvent.ACTION_DOWN:
        // The thumb occupies progress + sideMargin to progress + sideMargin + 2r across and the
        // middle 2r down, with bounds excluded; with progress 20, margin 9 and r 40, a down at x =
        // 60 hits and x = 29 misses.
        if (x <= progress + sideMargin ||
            x >= progress + thumbRadius * 2 + sideMargin ||
            y <= thumbY - thumbRadius ||
            y >= thumbY + thumbRadius) {
          // A miss falls through to the final return true, so the gesture stays here, but dragging
          // stays false and moves are ignored.
          break;
        }

        dragging = true;
        state = STATE_DRAGGING;

        if (listener != null) {
          listener.onDragStart();
        }
        return true;
      // 抬起时结束拖动
      case MotionEvent.ACTION_UP:
        // onDragEnd fires only when this gesture began on the thumb.
        if (dragging && listener != null) {
          listener.onDragEnd();
        }
        dragging = false;
        // performClick runs on every lift, whether or not a drag happened.
        performClick();
        break;
      // 拖动中，滑块只在轨道范围内移动
      case MotionEvent.ACTION_MOVE:
        if (!dragging) break;

        // Out-of-range moves are dropped rather than clamped, so the thumb stays at its last
        // in-range position.
        if (x < thumbRadius + sideMargin || x > w - thumbRadius - sideMargin) {
          break;
        }

        // Progress is the thumb's left edge: with r 40 and margin 9, a finger at x = 200 gives 200
        // - 40 - 9 = 151.
        progress = x - thumbRadius - sideMargin;
        if (listener != null) { // 按比例换算后回调
          // The reported value is progress times scale, truncated; setProgress divides by the same
          // scale, so values map back into pixels.
          listener.onProgressChanged((int) (progress * scale));
        }

        invalidate();
        break;
    }

    // Every handled action, including a missed down, consumes the event.
    return true;
  }

  @Override public boolean performClick() {
    return super.performClick();
  }

  /** 移出窗口时取消动画 */
  @Override protected void onDetachedFromWindow() {
    animator.cancel();
    super.onDetachedFromWindow();
  }

  /** 拖动事件监听 */
  public interface SeekListener {
    void onProgressChanged(int offset);

    void onDragStart();

    void onDragEnd();
  }

  /** 设置拖动监听 */
  public void setListener(SeekListener listener) {
    this.listener = listener;
  }

  /**
   * 以动画将滑块移到指定位置
   */
  public void animateTo(int target) {
    animator.cancel();
    // Animates from the current pixel position to target as a raw pixel value; target is not
    // divided by scale and does not set originX.
    animator.setIntValues(progress, target);
    animator.start();
  }

  /**
   * 取消动画，直接设置进度
   */
  public void jumpTo(int target) {
    animator.cancel();
    // Unlike animateTo, the target goes through setProgress, so it is divided by scale and may set
    // originX.
    setProgress(target);
  }

  /** 切换为成功状态并重绘 */
  public void showSuccess() {
    // Success holds until a drag starts on the thumb or an animation runs; setProgress alone does
    // not change the state.
    state = STATE_SUCCESS;
    invalidate();
  }

  public void setProgress(int offsetProgress) {
    // Host units are divided by scale into pixels: with scale 1.2, setProgress(24) puts the thumb
    // at 20 px.
    progress = (int) (offsetProgress / scale);

    // The first non-zero position becomes originX, the start of the filled track and the hint
    // position; a 0 leaves originX unset so that a later call can still set it.
    if (originX == 0) {
      originX = progress;
    }

    invalidate();
  }

  /**
   * setMax should come before setProgress, because until then scale is 1 and positions are not
   * converted.
   */
  public void setMax(int max) {
    // Spreads max over the declared width minus the declared height, which is the thumb diameter;
    // max 550 on a 600 px wide, 100 px tall bar gives scale 1.1.
    scale = (float) max / (float) (viewWidth - viewHeight);
  }

  // 设置是否响应触摸
  public void setTouchable(boolean touchable) {
    this.touchable = touchable;
  }
}
