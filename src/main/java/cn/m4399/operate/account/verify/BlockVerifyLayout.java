/*
 * Combines the piece container, the drag bar, a loading panel and a refresh control into one
 * slider captcha. Drag progress from the bar goes straight to the container as a drag position,
 * and on release the piece offset is rescaled and submitted through VerifyListener. The host then
 * shows success or calls animateBack, which returns bar and piece to the start and requests a
 * refresh once the piece animation ends. reset hides the image and locks the bar until showCaptcha
 * supplies a new background and piece. The refresh control and a 3-second countdown take turns in
 * one area.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

public class BlockVerifyLayout extends RelativeLayout implements View.OnClickListener, BlockSeekBar.SeekListener {

    // 拖动条
    private final BlockSeekBar seekBar;
    /** 显示背景与拼图块的容器 */
    private final BlockContainer container;
    private final View loadingPanel;
    private final LoadingView refreshView;
    /**
     * The bar position for the piece's start, set once in the constructor and reused by
     * showCaptcha and animateBack.
     */
    private final int targetOffset;
    private VerifyListener listener;

    /** 刷新倒计时文本 */
    private final TextView countdownText;

    // 3 秒倒计时，结束后显示刷新按钮
    private final CountDownTimer countdownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 2999 ms remaining is shown as 2.
            String c = String.valueOf(millisUntilFinished / 1000);
            countdownText.setText(c);
        }

        @Override
        public void onFinish() {
            countdownText.setVisibility(View.GONE);
            refreshView.setVisibility(View.VISIBLE);
        }
    };

    public BlockVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockVerifyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final View root = LayoutInflater.from(getContext())
                .inflate(ResHelper.getLayoutId("m4399_ope_verify_block_layout"), this);
        seekBar = (BlockSeekBar) root.findViewById(ResHelper.getViewId("m4399_seek_captcha_bar"));
        container = (BlockContainer) root.findViewById(ResHelper.getViewId("m4399_seek_captcha_view"));
        loadingPanel = root.findViewById(ResHelper.getViewId("m4399_seek_captcha_loading_view"));
        refreshView = (LoadingView) root.findViewById(ResHelper.getViewId("m4399_seek_captcha_refresh_progress"));
        countdownText = (TextView) root.findViewById(ResHelper.getViewId("m4399_seek_captcha_refresh_countdown"));
        refreshView.setOnClickListener(this);

        TipsFetcher.fetchTips("sdk_captcha_captcha", new ResultCallback4<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                TextView textView = (TextView) root.findViewById(ResHelper.getViewId("m4399_seek_captcha_title"));
                textView.setText(result.data());
            }
        });

        // 计算当前滑动条的初始位置
        int offset = container.getW() / 12;
        // The drag start equals the width / 12 margin that setDragOffset also uses, so bar values
        // at or below it give piece offset 0; a 600 px container gives 50.
        container.setBaseOffset(offset);
        // The start sits 19dp left of the drag start; with width 600 and 19dp = 38 px,
        // targetOffset is 50 - 38 = 12.
        targetOffset = offset - ResHelper.dpToPx(19.0F);
        // The max is the container's drag span, for example 600 - 50 = 550, so the bar's scale
        // converts its pixels into container pixels.
        seekBar.setMax(container.getW() - offset);
        // As the bar's first non-zero position, this also becomes its originX, the start of its
        // filled track.
        seekBar.setProgress(targetOffset);
        seekBar.setListener(this);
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
        // 释放计时器
        countdownTimer.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onProgressChanged(int progress) {
        // Bar progress in host units is used directly as a container drag position, which the
        // container clamps to its own bounds.
        container.setDragOffset(progress);
    }

    @Override
    public void onDragStart() {
    }

    /**
     * Submits on every drag release; for example, offset 150 in a 300 px container gives 150 * 544
     * / 300 = 272, with the multiplication done first to keep integer precision.
     */
    @Override
    public void onDragEnd() {
        // 将偏移量按容器宽度换算到 544 宽的坐标后提交
        int realOffset = container.getOffset() * 544 / container.getW();
        if (listener != null) {
            listener.onOffsetSubmitted(realOffset);
        }
    }

    public void reset() {
        // 显示加载视图，重置并禁用拖动条
        loadingPanel.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the container's layout space while the loading panel shows.
        container.setVisibility(View.INVISIBLE);
        // Puts the thumb at the left edge without animation; the bar's originX stays as set
        // before.
        seekBar.jumpTo(0);
        // The bar stays locked until showCaptcha enables it again.
        seekBar.setTouchable(false);
    }

    /** 拖动条切换为成功状态 */
    public void showSuccess() {
        seekBar.showSuccess();
    }

    /**
     * The bar either jumps (the value is divided by the bar's scale) or animates (used as raw
     * pixels). The piece is always animated, so the refresh request arrives only after that
     * animation ends.
     */
    public void animateBack(boolean isAnimated) {
        if (!isAnimated) {
            seekBar.jumpTo(targetOffset);
        } else {
            seekBar.animateTo(targetOffset);
        }

        // 拼图块复位，结束后请求刷新
        container.resetWithAnimation(new BlockContainer.OnFinishListener() {
            @Override
            public void onFinish() {
                if (listener != null) {
                    listener.onRefreshRequested(false);
                }
            }
        });
    }

    // 刷新按钮开始转动
    public void startLoading() {
        refreshView.startLoading();
    }

    // 刷新按钮停止转动
    public void stopLoading() {
        refreshView.stopLoading();
    }

    /**
     * 显示新的背景图与拼图块：两者缩放到容器高度，背景另加圆角
     */
    public void showCaptcha(CaptchaBlocks blocks) {
        loadingPanel.setVisibility(View.INVISIBLE);
        container.setVisibility(View.VISIBLE);
        // Scaling comes before rounding, so the 6dp corner radius is in final pixels; the piece is
        // scaled to the same container height.
        blocks.background = ImageUtils.roundCorners(
                ImageUtils.scaleToHeight(blocks.background, container.getH()),
                ResHelper.dpToPx(6.0F));
        blocks.piece = ImageUtils.scaleToHeight(blocks.piece, container.getH());
        // setBlocks recycles the previous pair, so this pair replaces it in the container.
        container.setBlocks(blocks);
        // 拖动条回到起始位置并允许拖动
        seekBar.setProgress(targetOffset);
        seekBar.setTouchable(true);
    }

    // 启动倒计时，并只将倒计时控件暴露出来
    public void startCountdown() {
        countdownText.setVisibility(View.VISIBLE);
        refreshView.setVisibility(View.GONE);
        countdownTimer.start();
    }

    // 停止倒计时并显示刷新按钮
    public void stopCountdown() {
        // Also usable when no countdown is running; the refresh control appears at once instead of
        // after the wait.
        countdownTimer.cancel();
        countdownText.setVisibility(View.GONE);
        refreshView.setVisibility(View.VISIBLE);
    }

    public void setListener(VerifyListener listener) {
        this.listener = listener;
    }

    // 验证监听：提交偏移量；请求刷新（点击刷新按钮时为 true，复位动画结束后为 false）
    public interface VerifyListener {
        void onOffsetSubmitted(int offset);

        void onRefreshRequested(boolean isBySelf);
    }
}
