/*
 * Hosts a click captcha: an image view that collects picked points, a tip bar whose text and
 * background show the loading, prompt, failure or success state, a loading panel, and a refresh
 * control paired with a 3-second countdown. The constructor inflates the layout, registers itself
 * as the image view's submit listener and the refresh click listener, and starts in the loading
 * state. showImage swaps the loading panel for the scaled, rounded image and resets the image
 * view. Points the view submits are forwarded unchanged to ClickListener, and a tap on the refresh
 * control asks for a refresh with true.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

import java.util.List;

public class ClickVerifyLayout extends RelativeLayout implements View.OnClickListener, ClickVerifyView.OnSubmitListener {

  private final ClickVerifyView clickView;
  private final TextView tipText;
  private ClickListener listener;

  private final View loadingPanel;
  private final LoadingView refreshView;

  /** 刷新倒计时文本 */
  private final TextView countdownText;

  // 3 秒倒计时，结束后显示刷新按钮
  private final CountDownTimer countdownTimer = new CountDownTimer(3000, 1000) {
    @Override
    public void onTick(long millisUntilFinished) {
      String c = String.valueOf(millisUntilFinished / 1000);
      countdownText.setText(c);
    }

    @Override
    public void onFinish() {
      countdownText.setVisibility(View.GONE);
      refreshView.setVisibility(View.VISIBLE);
    }
  };

  public ClickVerifyLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ClickVerifyLayout(Context context, AttributeSet attrs, int defStyleAttrs) {
    super(context, attrs, defStyleAttrs);

    final View rootView = LayoutInflater.from(getContext()).inflate(ResHelper.getLayoutId("m4399_ope_verify_click_layout"), this);
    loadingPanel = rootView.findViewById(ResHelper.getViewId("m4399_click_captcha_loading_view"));
    // onClick below matches this same view id to detect a refresh tap.
    refreshView = (LoadingView) rootView.findViewById(ResHelper.getViewId("m4399_seek_captcha_refresh_progress"));
    clickView = (ClickVerifyView) rootView.findViewById(ResHelper.getViewId("m4399_click_captcha_view"));
    countdownText = (TextView) rootView.findViewById(ResHelper.getViewId("m4399_seek_captcha_refresh_countdown"));
    tipText = (TextView) rootView.findViewById(ResHelper.getViewId("m4399_click_captcha_bar"));

    // Points picked in the image come back through onPointsSubmitted below.
    clickView.setListener(this);
    refreshView.setOnClickListener(this);

    TipsFetcher.fetchTips("sdk_captcha_captcha", new ResultCallback4<String>() {
      @Override
      public void onResult(AlResult<String> result) {
        TextView textView = (TextView) rootView.findViewById(ResHelper.getViewId("m4399_seek_captcha_title"));
        textView.setText(result.data());
      }
    });
    // The layout stays in the loading state until showImage is called.
    resetState();
  }

  // 重置为加载状态：显示加载视图，清空提示文本并使用灰色背景
  public void resetState() {
    loadingPanel.setVisibility(View.VISIBLE);
    clickView.setVisibility(View.INVISIBLE);
    tipText.setText(EMPTY_TEXT);
    tipText.setBackgroundResource(ResHelper.getDrawableId("m4399_ope_shape_r4_gray"));
  }

  /**
   * 显示验证码图片与提示文本；图片缩放到视图高度并加圆角
   */
  public void showImage(Bitmap image, String text) {
    loadingPanel.setVisibility(View.INVISIBLE);
    clickView.setVisibility(View.VISIBLE);

    tipText.setText(text);
    // The colour is set here because showFailed and showSuccess switch the text to white and
    // resetState does not restore it.
    tipText.setTextColor(getResources().getColor(ResHelper.getColorId("m4399_ope_color_a3000000")));
    tipText.setBackgroundResource(ResHelper.getDrawableId("m4399_ope_shape_r4_gray"));

    // getHeight is the laid-out height, which is 0 before the first layout pass; scaling before
    // rounding keeps the 5dp radius in final pixels.
    image = ImageUtils.roundCorners(
            ImageUtils.scaleToHeight(image, clickView.getHeight()),
            ResHelper.dpToPx(5.0F));

    clickView.setImageBitmap(image);
    clickView.reset();
  }

  public void showFailed() {
    // setText with an int loads the string resource for that id.
    tipText.setText(ResHelper.getStringId("m4399_ope_verify_failed"));
    tipText.setTextColor(Color.WHITE);
    // The fail background replaces the gray one until showImage or resetState restores it.
    tipText.setBackgroundResource(ResHelper.getDrawableId("m4399_ope_click_catpcha_text_bar_fail_bg"));
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == ResHelper.getViewId("m4399_seek_captcha_refresh_progress")) {
      if (listener != null) {
        listener.onRefreshRequested(true);
      }
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Stops further ticks and the final onFinish from changing views of a detached layout.
    countdownTimer.cancel();
    super.onDetachedFromWindow();
  }

  /**
   * 将 ClickVerifyView 提交的点击点转交给监听
   */
  @Override
  public void onPointsSubmitted(List<Pair<Integer, Integer>> points) {
    // Points are dropped when no listener is set.
    if (listener != null) {
      listener.onPointsSubmitted(points);
    }
  }

  public void setListener(ClickListener listener) {
    this.listener = listener;
  }

  public void startLoading() {
    refreshView.startLoading();
  }

  public void stopLoading() {
    refreshView.stopLoading();
  }

  // 开始倒计时
  public void startCountdown() {
    countdownText.setVisibility(View.VISIBLE);
    refreshView.setVisibility(View.GONE);
    countdownTimer.start();
  }

  // 停止倒计时
  public void stopCountdown() {
    // The refresh control appears at once instead of after the countdown.
    countdownTimer.cancel();
    countdownText.setVisibility(View.GONE);
    refreshView.setVisibility(View.VISIBLE);
  }

  // 显示验证成功的提示
  public void showSuccess() {
    // Success uses the same white text as failure, but on a green background.
    tipText.setText(ResHelper.getStringId("m4399_ope_verify_success_text"));
    tipText.setTextColor(Color.WHITE);
    tipText.setBackgroundResource(ResHelper.getDrawableId("m4399_ope_shape_r4_green"));
  }

  // 重置时的提示文本
  private static final String EMPTY_TEXT = "";

  // 点选验证的监听：提交点击点、请求刷新
  public interface ClickListener {
    void onPointsSubmitted(List<Pair<Integer, Integer>> points);

    /**
     * Only onClick here calls this, always with true.
     */
    void onRefreshRequested(boolean byHand);
  }
}
