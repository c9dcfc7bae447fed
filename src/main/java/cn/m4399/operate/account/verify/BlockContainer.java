/*
 * Shows a slider captcha. The background bitmap is the ImageView content, and the puzzle piece is
 * drawn over it at a horizontal offset from the left edge. The host calls setBlocks with a new
 * pair and sets the drag start with setBaseOffset. It then feeds drag positions to setDragOffset,
 * which clamps each one and turns it into the piece offset, and resetWithAnimation slides the
 * piece back to 0. Width and height are read once from the layout attributes, and one
 * ValueAnimator is reused for every reset and cancelled when the view leaves the window.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 滑动验证码的图片容器：背景图作为图片内容显示，拼图块 {@link CaptchaBlocks#piece}
 * 按 {@link #offset} 横向偏移绘制在背景之上。
 */
public class BlockContainer extends ImageView {

  /** 容器宽度（取自 layout_width） */
  private final int blockWidth;
  /** 容器高度（取自 layout_height） */
  private final int blockHeight;
  /**
   * 需要绘制的背景与拼图块
   */
  private CaptchaBlocks blocks;
  /**
   * 拼图块当前的横向偏移量，由 {@link #setDragOffset(int)} 更新
   */
  private int offset;
  /**
   * 拖动起点，即最小拖动位置
   */
  private int baseOffset;
  /**
   * 拼图块复位动画
   */
  private final ValueAnimator animator;

  public BlockContainer(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /** 读取容器宽高并初始化复位动画 */
  public BlockContainer(Context context, AttributeSet attrs, int defStyleArr) {
    super(context, attrs, defStyleArr);
    // The animator starts with no values; resetWithAnimation supplies the range each time before
    // starting it.
    animator = ValueAnimator.ofInt();

    // 宽高取自布局中声明的 layout_width 与 layout_height
    int[] attributes = new int[]{
        android.R.attr.layout_width,
        android.R.attr.layout_height
    };
    TypedArray typedArray = context.obtainStyledAttributes(attrs, attributes);

    // -1 is returned when the layout does not set the attribute; the drag bounds in setDragOffset
    // are computed from this declared width, not the measured one.
    blockWidth = typedArray.getDimensionPixelSize(0, -1);
    blockHeight = typedArray.getDimensionPixelSize(1, -1);

    typedArray.recycle();

    // 动画属性
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        // Each frame moves the piece to the animated offset and redraws, so the reset is visible
        // step by step.
        offset = (int) animation.getAnimatedValue();
        invalidate();
      }
    });
    animator.setDuration(300);
  }

  /** 在背景之上按当前偏移量绘制拼图块 */
  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.drawBitmap(blocks.piece, offset, 0, null);
  }

  /** 移出窗口时取消动画 */
  @Override protected void onDetachedFromWindow() {
    animator.cancel();
    super.onDetachedFromWindow();
  }

  /** 获取容器高度 */
  public int getH() {
    return blockHeight;
  }

  /** 获取容器宽度 */
  public int getW() {
    return blockWidth;
  }

  public void setBlocks(CaptchaBlocks blocks) {
    if (this.blocks != null) { // 将上一次的所有图片资源释放
      // The previous bitmaps are recycled before the new pair is shown, so the earlier
      // CaptchaBlocks must not be drawn again by anyone.
      this.blocks.piece.recycle();
      this.blocks.background.recycle();
    }
    setImageBitmap(blocks.background);
    this.blocks = blocks;
    // A new pair always starts with the piece at the left edge, whatever offset the last drag
    // left.
    this.offset = 0;
    invalidate();
  }

  /** 将拖动位置限制在 [baseOffset, 宽度 - 宽度 / 12] 之间，换算为偏移量后重绘 */
  public void setDragOffset(int x) {
    // With width 600 the upper bound is 600 - 600 / 12 = 550; with baseOffset 50, x = 700 clamps
    // to 550 and gives offset 500, and x = 20 clamps to 50 and gives offset 0.
    if (x < baseOffset) {
      x = baseOffset;
    } else if (x > blockWidth - blockWidth / 12) {
      x = blockWidth - blockWidth / 12;
    }
    this.offset = (x - baseOffset);
    invalidate();
  }

  /** 设置拖动起点，即最小拖动位置 */
  public void setBaseOffset(int base) {
    this.baseOffset = base;
  }

  /** 获取拼图块当前偏移量 */
  public int getOffset() {
    return offset;
  }

  /** 以动画将拼图块移回起点 */
  public void resetWithAnimation(final OnFinishListener listener) {
    // Listeners are removed before cancel, so cancelling a running reset does not fire the
    // previous end callback; the update listener from the constructor is kept because it is held
    // separately.
    animator.removeAllListeners();
    animator.cancel();
    // 动画结束时回调
    animator.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        if (listener != null) {
          listener.onFinish();
        }
      }
    });
    // Runs from the current offset down to 0 over the 300 ms set in the constructor.
    animator.setIntValues(offset, 0);
    animator.start();
  }

  /** 复位动画结束的回调 */
  public interface OnFinishListener {
    void onFinish();
  }
}
