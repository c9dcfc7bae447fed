/*
 * Draws a small floating recording control: a rounded background with a running time label and
 * icons, or, in compact mode, a rotating bitmap that turns into a progress, scale and label
 * animation once stopped. create builds the SuspensionModel of pixel sizes, rectangles, icons and
 * bitmap and passes it to a new WindowSuspensionView. reset or startTimer then schedules a
 * one-second SuspensionTickTask that advances elapsedSeconds and the label. tryStop maps a touch's
 * x position to a callback result (codes 1 to 4) or to none, depending on compact, stopped and the
 * container state. Animators drive the @Keep setters by property name, and those setters update
 * fields that onDraw reads.
 */
package cn.m4399.operate.video.record.sus;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.video.record.container.RecordContainer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("ViewConstructor")
class SuspensionView extends View {
  private final boolean compact;
  SuspensionModel model;
  private final Paint paint;
  /**
   * Incremented by SuspensionTickTask on the timer thread and read while drawing; reset sets it
   * back to 0.
   */
  int elapsedSeconds = 0;
  /**
   * How far the filled rounded rect reaches left of circleRect; the scale animator moves it from 0
   * to playRect.bottom.
   */
  private float scaleOffset;
  /**
   * The expand animator drives it from 0 to padding and then to -1; -1 marks the end of the stop
   * animation.
   */
  private float expandValue;
  /**
   * Set when a compact stop starts the animation and cleared by startRotation; while it is true,
   * tryStop ignores every touch.
   */
  private boolean stopRequested;
  private ObjectAnimator rotateAnimator;
  /**
   * lastRotation is the angle at the last redraw, which setRotate uses to limit redraws.
   */
  private float rotation, lastRotation;
  private int progress;
  private ScheduledExecutorService timer;
  boolean stopped;

  SuspensionView(Context context, SuspensionModel model, boolean compact) {
    super(context);
    this.compact = compact;
    this.model = model;

    paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    paint.setTextAlign(Paint.Align.CENTER);

    paint.setColor(Color.WHITE);
  }

  /**
   * Plays progress from 0 to 101, then scale from 0 to playRect.bottom, then expand from 0 to
   * padding to -1, one second each, on the shared AnimatorSet. ObjectAnimator finds setProgress,
   * setScale and setExpand through these property names.
   */
  private void startAnimations() {
    AnimatorSet set = model.resources.animatorSet;
    ObjectAnimator progress =
        ObjectAnimator.ofInt(this, "progress", 0, 101).setDuration(1000L);
    ObjectAnimator scale =
        ObjectAnimator.ofFloat(this, "scale", 0f, model.layout.playRect.bottom)
            .setDuration(1000L);
    ObjectAnimator expand =
        ObjectAnimator.ofFloat(this, "expand", 0f, model.layout.padding, -1f)
            .setDuration(1000L);
    set.playSequentially(progress, scale, expand);
    set.start();
  }

  /**
   * Used only in compact mode: once stopped it draws the three animation stages, each drawing only
   * while its own value is in range; otherwise it draws the rotating bitmap.
   */
  private void drawFrame(Canvas canvas) {
    if (stopped) {
      drawProgress(canvas);
      drawScaleRect(canvas);
      drawSaveLabel(canvas);
    } else {
      drawRotatingIcon(canvas);
    }
  }

  private void drawRotatingIcon(Canvas canvas) {
    // Rotates about the point (centerX, centerX) in bitmap coordinates, centerX being half the
    // bitmap width, then moves the bitmap to stopRect's top-left corner.
    model.resources.rotateMatrix.setRotate(rotation, model.layout.centerX, model.layout.centerX);
    model.resources.rotateMatrix.postTranslate(model.layout.stopRect.left, model.layout.stopRect.top);
    canvas.drawBitmap(model.resources.editBitmap, model.resources.rotateMatrix, null);
  }

  private void drawProgress(Canvas canvas) {
    // 0 and 101 are the animator's start and end values and draw nothing, so the ring shows only
    // while the progress stage runs.
    if (progress != 0 && progress != 101) {
      paint.setStyle(Paint.Style.FILL);
      paint.setStrokeWidth(ResHelper.dpToPx(2));
      paint.setColor(getResources().getColor(ResHelper.getColorId("m4399_color_primary")));
      // Half of circleRect's width, truncated to whole pixels; at 1 px per dp circleRect spans 36
      // to 68, so the radius is 16.
      float radius = (int) ((model.layout.circleRect.right - model.layout.circleRect.left) / 2);
      // The view's vertical middle, (height + padding) / 2, which is (36 + 4) / 2 = 20 at 1 px per
      // dp.
      int cy = (model.layout.height + model.layout.padding) >> 1;

      canvas.drawCircle(
          model.layout.circleRect.left + radius,
          cy,
          radius,
          paint);

      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(getResources().getColor(ResHelper.getColorId("m4399_ope_color_ffffff")));
      // Starts at 90 degrees, the bottom of the circle, and sweeps progress * 3.6 degrees
      // clockwise, so a progress of 50 draws half a ring.
      canvas.drawArc(
          model.layout.circleRect, 90, progress * 360.0F / 100,
          false, paint);

      // progress * 100 / 100 equals progress for these small ints, so the text reads, for example,
      // "42%".
      String text = (progress * 100 / 100) + "%";
      paint.setStyle(Paint.Style.FILL);
      paint.setStrokeWidth(0);
      paint.setTextSize(model.layout.textSizeBase * 9);
      paint.getFontMetrics(model.resources.fontMetrics);
      // (descent + ascent) / 2 is the offset from the baseline to the text's middle; subtracting
      // it from the circle's centre y centres the text vertically.
      float baseline = ((model.resources.fontMetrics.descent + model.resources.fontMetrics.ascent) / 2);
      canvas.drawText(
          text, model.layout.circleRect.left + radius, model.layout.circleRect.top + radius - baseline, paint);
    }
  }

  private void drawScaleRect(Canvas canvas) {
    // Draws nothing while scaleOffset is 0; otherwise the rounded rect extends leftward from
    // circleRect by scaleOffset pixels.
    if (scaleOffset != 0) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(getResources().getColor(ResHelper.getColorId("m4399_color_primary")));
      if (Build.VERSION.SDK_INT >= 21) {
        canvas.drawRoundRect(
            model.layout.circleRect.left - scaleOffset,
            model.layout.circleRect.top,
            model.layout.circleRect.right,
            model.layout.circleRect.bottom,
            model.layout.radius,
            model.layout.radius,
            paint);
      }
    }
  }

  private void drawSaveLabel(Canvas canvas) {
    // Runs only in the expand stage, between its 0 start and -1 end. If scaleOffset still holds
    // the scale animator's final value, it is cleared so drawScaleRect stops drawing under the
    // growing label.
    if (expandValue != 0 && expandValue != -1) {
      if (scaleOffset == model.layout.playRect.bottom) {
        scaleOffset = 0;
      }
      if (Build.VERSION.SDK_INT >= 21) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(ResHelper.getColorId("m4399_color_primary")));
        // Grows the background rect outward by expandValue on all sides, and the text size below
        // grows by the same amount.
        canvas.drawRoundRect(
            model.layout.padding - expandValue,
            model.layout.padding - expandValue,
            model.layout.width + expandValue,
            model.layout.height + expandValue,
            model.layout.radius,
            model.layout.radius,
            paint);
      }
      paint.setColor(Color.WHITE);
      paint.setTextSize(model.layout.textSize + expandValue);
      paint.getFontMetrics(model.resources.fontMetrics);
      float baseLine = (model.resources.fontMetrics.descent + model.resources.fontMetrics.ascent) / 2;
      String txt =
          ResHelper.getString(ResHelper.getStringId("m4399_record_suspension_dialog_anim_save"));
      canvas.drawText(
          txt, (model.layout.width + model.layout.padding) >> 1, ((model.layout.height + model.layout.padding) >> 1) - baseLine, paint);
    }
  }

  /**
   * Requests layout so onMeasure switches to the 68 dp width. It shuts down the tick timer and
   * reports event 76 with the elapsed time in milliseconds as JSON, for example {"duration":12000}
   * after 12 ticks.
   */
  final void finishRecording() {
    stopped = true;
    requestLayout();
    if (timer != null) {
      timer.shutdownNow();
      timer = null;
    }
    JSONObject info = new JSONObject();
    try {
      info.put("duration", elapsedSeconds * 1000L);
      StatsReporter.reportEvent(76, String.valueOf(info));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Draws the background from (padding, padding) to (width, height). Compact mode then draws
   * icons[2] and the animation frame. Normal mode draws the time label and icons[0] while
   * recording, or icons[2] and icons[1] once stopped.
   */
  @Override
  protected void onDraw(Canvas c) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(getResources().getColor(ResHelper.getColorId("m4399_ope_record_rect_bg")));
    if (Build.VERSION.SDK_INT >= 21) {
      c.drawRoundRect(
          model.layout.padding,
          model.layout.padding,
          model.layout.width,
          model.layout.height,
          model.layout.radius,
          model.layout.radius,
          paint);
    }

    // Draw the preview container, normal or compatible?
    if (compact) {
      model.resources.icons[2].draw(c);
      drawFrame(c);
    } else {
      int index;
      if (stopped) {
        model.resources.icons[2].draw(c);
        index = 1;
      } else {
        index = 0;

        // Paint the time label first.
        paint.getFontMetrics(model.resources.fontMetrics);
        paint.setColor(Color.WHITE);
        paint.setTextSize(model.layout.textSize);
        float baseline =
            ((model.resources.fontMetrics.descent + model.resources.fontMetrics.ascent) / 2);
        // While the counter reads 1, every draw requests another, so frames repeat until the next
        // tick changes it.
        if (elapsedSeconds == 1) {
          invalidate();
        }
        c.drawText(
            model.resources.label,
            ResHelper.dpToPx(26),
            ((model.layout.height + model.layout.padding) >> 1) - baseline,
            paint);

        Drawable icon = model.resources.icons[index];
        int right = model.layout.width, iconW = model.layout.iconWidth;
        // Places icons[0] at the right edge, vertically centred: at 1 px per dp with width 74, the
        // bounds are left 46, top (36 - 28) / 2 + 4 = 8, right 70, bottom 32.
        icon.setBounds(
            right - iconW,
            ((model.layout.height - iconW)) / 2 + model.layout.padding,
            right - model.layout.padding,
            (model.layout.height + iconW) / 2);
      }

      model.resources.icons[index].draw(c);
    }
  }

  /**
   * Ignores the specs. Width is 68 dp when stopped or compact and 74 dp otherwise, and padding is
   * added to both sides of the size. onDraw and tryStop read model.layout.width, so any change to
   * stopped needs requestLayout.
   */
  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    if (stopped || compact) {
      model.layout.width = ResHelper.dpToPx(68);
    } else {
      model.layout.width = ResHelper.dpToPx(74);
    }

    setMeasuredDimension(
        model.layout.width + model.layout.padding, model.layout.height + model.layout.padding);
  }

  /**
   * Replaces the model passed to the constructor with a fully built one and gives it to the new
   * WindowSuspensionView. All sizes are in pixels; textSizeBase is 1 sp, so the label uses 12 sp
   * and the progress text 9 sp.
   */
  public WindowSuspensionView create() {
    Context ctx = SdkFacade.getInstance().getActivity();

    model = new SuspensionModel();

    model.layout.textSizeBase =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 1.0f, ctx.getResources().getDisplayMetrics());
    model.layout.textSize = model.layout.textSizeBase * 12.0F;
    paint.setTextSize(model.layout.textSize);

    model.layout.width = ResHelper.dpToPx(74);
    model.layout.height = ResHelper.dpToPx(36);
    model.layout.radius = ResHelper.dpToPx(24);
    model.layout.iconWidth = ResHelper.dpToPx(28);
    model.layout.padding = ResHelper.dpToPx(4);

    model.layout.playRect =
        new Rect(
            ResHelper.dpToPx(10),
            ResHelper.dpToPx(8),
            ResHelper.dpToPx(34),
            ResHelper.dpToPx(32));
    model.layout.stopRect =
        new Rect(
            ResHelper.dpToPx(40),
            ResHelper.dpToPx(8),
            ResHelper.dpToPx(64),
            ResHelper.dpToPx(32));
    model.layout.circleRect =
        new RectF(
            new Rect(
                ResHelper.dpToPx(36),
                ResHelper.dpToPx(4),
                ResHelper.dpToPx(68),
                ResHelper.dpToPx(36)));

    Drawable[] icons =
        new Drawable[] {
          ResHelper.getDrawable(ResHelper.getDrawableId("m4399_record_sus_edit_run")),
          ResHelper.getDrawable(ResHelper.getDrawableId("m4399_record_sus_edit_stop")),
          ResHelper.getDrawable(ResHelper.getDrawableId("m4399_record_sus_menu_more"))
        };
    model.resources.icons = icons;
    // icons[1] and icons[2] keep fixed bounds, while onDraw sets icons[0]'s bounds on every frame.
    model.resources.icons[1].setBounds(model.layout.stopRect);
    model.resources.icons[2].setBounds(model.layout.playRect);

    model.resources.editBitmap =
        BitmapFactory.decodeResource(getResources(), ResHelper.getDrawableId("m4399_record_sus_edit"));
    // Half the bitmap width, used as the rotation pivot in drawRotatingIcon.
    model.layout.centerX = (model.resources.editBitmap.getWidth() / 2);

    return new WindowSuspensionView(ctx, model, compact);
  }

  /**
   * Returns to recording with a zero counter; requestLayout restores the 74 dp width in normal
   * mode before the timer restarts.
   */
  public void reset() {
    stopped = false;
    elapsedSeconds = 0;
    requestLayout();
    startTimer();
  }

  /**
   * Shuts down any earlier timer first so only one tick task runs; the first tick runs at once,
   * then one each second.
   */
  public void startTimer() {
    if (timer != null) {
      timer.shutdownNow();
      timer = null;
    }
    timer = Executors.newSingleThreadScheduledExecutor();
    timer.scheduleAtFixedRate(new SuspensionTickTask(this), 0, 1, TimeUnit.SECONDS);
  }

  /**
   * In compact mode or once stopped, a touch on the left half of the width gives code 1 with
   * compact as text, and compact mode also cancels the rotation. Otherwise, compact mode in
   * container state 4 gives code 2 with a video path and starts the stop animation, and normal
   * mode gives code 3 with the label after finishRecording in state 4, or code 4 in any other
   * state.
   */
  public void tryStop(int downX, ResultCallback4<Void> callback) {
    if (stopRequested) {
      return;
    }
    RecordContainer container = RecordContainer.getInstance();
    if ((stopped || compact) && downX < model.layout.width / 2) {
      callback.onResult(new AlResult<Void>(1, true, String.valueOf(compact)));
      if (compact) {
        rotateAnimator.cancel();
      }
    } else {
      if (compact) {
        if (!stopped && container.getState() == 4) {
          callback.onResult(new AlResult<Void>(2, true,
                  container.storage.obtainVideoPath(false)));
          stopped = true;
          stopRequested = true;
          startAnimations();
        }
      } else {
        if (container.getState() == 4) {
          finishRecording();
          callback.onResult(new AlResult<Void>(3, true, model.resources.label));
        } else {
          callback.onResult(new AlResult<Void>(4, true, ""));
        }
      }
    }
  }

  /**
   * Turns the rotate property from 0 to 360 every two seconds at constant speed, repeating without
   * end; it also clears stopRequested so tryStop accepts touches again.
   */
  public void startRotation() {
    stopRequested = false;
    rotateAnimator =
        ObjectAnimator.ofFloat(this, "rotate", 0f, 360f).setDuration(2000L);
    rotateAnimator.setInterpolator(new LinearInterpolator());
    rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
    rotateAnimator.start();
  }

  @Keep
  public void setProgress(int progress) {
    this.progress = progress;
    invalidate();
  }

  /**
   * Redraws when the angle is 0, when nothing has been drawn yet, when the last redraw was at 335
   * or later, or when the angle has moved more than 20 degrees on. For example, after a redraw at
   * 5, angles up to 25 are skipped and 26 redraws.
   */
  @Keep
  public void setRotate(float rotate) {
    this.rotation = rotate;
    if (rotation == 0
        || lastRotation <= 0
        || lastRotation >= 335.0F
        || lastRotation + 20.0F < rotation) {
      lastRotation = rotate;
      invalidate();
    }
  }

  @Keep
  public void setScale(float scale) {
    scaleOffset = scale;
    invalidate();
  }

  /**
   * -1 is the expand animator's final value: it clears stopped and cancels the rotation, so
   * drawFrame draws the bitmap again, still, until startRotation.
   */
  @Keep
  public void setExpand(float expand) {
    expandValue = expand;
    if (expand == -1) {
      stopped = false;
      rotateAnimator.cancel();
    }
    invalidate();
  }

  /**
   * Holds the pixel sizes and drawing objects the view uses; create fills them, and onMeasure
   * rewrites width.
   */
  static class SuspensionModel {
    final SuspensionLayout layout;
    final SuspensionResources resources;

    SuspensionModel() {
      layout = new SuspensionLayout();
      resources = new SuspensionResources();
    }

    /**
     * The tick task writes label and onDraw reads it; fontMetrics, rotateMatrix and animatorSet
     * are reused on every frame rather than created in onDraw.
     */
    static class SuspensionResources {
      Drawable[] icons;
      Bitmap editBitmap;
      String label;
      Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
      Matrix rotateMatrix = new Matrix();
      AnimatorSet animatorSet = new AnimatorSet();
    }

    static class SuspensionLayout {
      RectF circleRect;
      int padding;
      int radius;
      int width;
      int height;
      int iconWidth;
      int centerX;
      Rect playRect, stopRect;
      float textSize, textSizeBase;
    }
  }
}
