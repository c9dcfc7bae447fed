/*
 * Shows an anti-addiction notice dialog built either from a DialogInfo or from an AddictionModel.
 * It can count down a remaining time inside the title, the content or a separate remaining-time
 * row. initViews fills the views and replaces the "%before_start%" placeholder with
 * formatRemainTime output, then calls startCountdown for each view that shows the countdown; each
 * task refreshes its view on every tick. When a task's threshold is reached it stops the countdown
 * and calls submitAntiCheck, which reruns the anti-fraud check and dismisses the dialog unless
 * authentication failed. dismiss waits 800 ms, then stops the countdown and closes.
 */
package cn.m4399.operate.anti.heartbeat;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.AddictionModel;
import cn.m4399.operate.DialogInfo;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.PopupConfigResponse;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.component.ActionRouter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * A common anti-addiction(防沉迷) dialog, it can countdown to check anti.
 */
public class AgaDialog extends ActionDialog implements ResultCallback4<String> {
    /**
     * Button labels are kept so initViews can pad the layout when both are empty and initData can
     * make links inside them clickable.
     */
    private final CharSequence positiveText;
    private final CharSequence negativeText;
    private final String contentText;
    private final String detailText;
    private final View.OnClickListener detailClickListener;
    /**
     * Created by the first startCountdown call and shared by every countdown task added later;
     * cancelCountdown sets it back to null.
     */
    private TimeMachine timeMachine;
    /**
     * Holds only the task added by the most recent startCountdown call.
     */
    private TimeMachine.AbsoluteConditionTask countdownTask;

    /**
     * Window dim level, applied in initViews through setDimAmount.
     */
    private final float dimAmount;

    // For countdown: remaining close time
    public long remainSec;
    // For countdown: remaining close time warning
    public long warnSec;
    // For countdown: format of the remaining time
    public String timeFormat;
    // For countdown: format of the remaining time once below the warning threshold
    public String warnDetailFormat;
    // For countdown: remaining titles, before and after the warning threshold
    public String remainTitleWarn;
    public String remainTitleNormal;
    // For countdown: remaining time text, may contain html
    public String remainText;
    // Title text, may contain the countdown placeholder
    public String titleText;

    /**
     * Create a dialog to let use read and agree anti notification.
     */
    AgaDialog(Activity context, DialogInfo info, View.OnClickListener listener,
              DialogInterface.OnClickListener posListener,
              DialogInterface.OnClickListener negListener) {
        // The big width is chosen when info.content is non-empty; an empty content gives the
        // normal dialog width.
        super(context, new AbsDialog.DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ope_aga_dialog"))
                .width(TextUtils.isEmpty(info.content) ?
                        ResHelper.getDimenId("m4399_dialog_width_normal") :
                        ResHelper.getDimenId("m4399_ope_dialog_width_big"))
                .positiveButton(info.positiveLabel(), posListener)
                .negativeButton(info.negativeLabel(), negListener));
        setCanceledOnTouchOutside(false);
        // The owner activity is read back through getOwnerActivity when links in spans or A labels
        // are routed.
        setOwnerActivity(context);
        negativeText = info.positiveLabel();
        positiveText = info.negativeLabel();
        titleText = info.title;
        contentText = info.content;
        // A missing link gives an empty detail text, which keeps the detail row hidden in
        // initViews.
        detailText = info.link == null ? "" : info.link.text;
        detailClickListener = listener;

        // remainSec seeds every countdown's threshold, and warnSec sets when the remaining-time
        // row switches to warnDetailFormat.
        this.remainSec = info.beforeStart;
        this.warnSec = info.beforeStartCountdown;
        this.timeFormat = info.beforeStartFormat;
        this.warnDetailFormat = info.beforeStartCountdownFormat;
        this.remainTitleWarn = info.beforeStartTitle;
        this.remainTitleNormal = info.beforeStartCountdownTitle;
        this.remainText = info.beforeStartText;

        this.dimAmount = info.transparency;

        // The floating button is hidden only when assist is enabled in the cached settings and the
        // info also asks for it.
        if (SdkFacade.getInstance().getCachedData().settings.assistEnabled && info.hideFab) {
            AccountManager.hideFloating();
        }
    }

    /**
     * Create a dialog from an anti-addiction model
     */
    public AgaDialog(Activity context, AddictionModel model, final String viewId,
                     View.OnClickListener listener, DialogInterface.OnClickListener posListener) {
        // Button labels are parsed as HTML; the first button's listener only cancels the dialog,
        // and posListener is attached to the second button.
        super(context, new AbsDialog.DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ope_aga_dialog"))
                .width(ResHelper.getDimenId("m4399_dialog_width_normal"))
                .positiveButton(Html.fromHtml(model.button1Content),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.cancel();
                            }
                        })
                .negativeButton(Html.fromHtml(model.button2Content), posListener));
        setCanceledOnTouchOutside(false);
        setOwnerActivity(context);
        negativeText = Html.fromHtml(model.button1Content);
        positiveText = Html.fromHtml(model.button2Content);
        titleText = viewId;
        contentText = model.tips;
        // The detail row label comes from a string resource and is set only when the model has a
        // detail URL.
        detailText = (TextUtils.isEmpty(model.detailUrl) ? ""
                : ResHelper.getString(ResHelper.getStringId("m4399_ope_remain_time_check_detail")));
        detailClickListener = listener;

        this.remainSec = model.beforeStart;
        this.warnSec = model.beforeStartCountdown;
        this.timeFormat = model.beforeStartFormat;
        this.warnDetailFormat = model.beforeStartCountdownFormat;
        this.remainTitleWarn = model.beforeStartTitle;
        this.remainTitleNormal = model.beforeStartCountdownTitle;
        this.remainText = model.beforeStartText;

        this.dimAmount = model.transparency;
    }

    /**
     * Does nothing unless both the machine and the task are set, so a second call, for example
     * from dismiss after a tick already stopped the countdown, has no effect.
     */
    private void cancelCountdown() {
        if (timeMachine != null && countdownTask != null) {
            timeMachine.stop();
            timeMachine.removeTimeListener(countdownTask);
            timeMachine = null;
            countdownTask = null;
        }
    }

    /**
     * The dim level only reaches the window once the modified attributes are written back with
     * setAttributes.
     */
    private void setDimAmount(float dimAmount) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = dimAmount;
        window.setAttributes(params);
    }

    /**
     * Each URLSpan in the view's text is swapped for a ClickableSpan that routes through
     * ActionRouter; text without any URLSpan is left untouched. The view's own click listener is
     * cleared, so taps reach only the link span through LinkMovementMethod.
     */
    private void makeLinksClickable(TextView tv) {
        final CharSequence text = tv.getText();
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        URLSpan[] spans = spannable.getSpans(0, text.length(), URLSpan.class);
        if (spans.length > 0) {
            for (URLSpan span : spans) {
                replaceUrlSpan(spannable, span);
            }

            tv.setText(spannable);
            // A transparent highlight keeps a pressed link from showing a colored background.
            tv.setHighlightColor(ResHelper.getColor(android.R.color.transparent));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setOnClickListener(null);
        }
    }

    /**
     * The new span covers the whole text rather than the old span's range, so a tap anywhere on
     * the label opens the URL; the old span's flags are reused and underlining is turned off.
     */
    private void replaceUrlSpan(SpannableStringBuilder spannable, final URLSpan span) {
        final int spanFlags = spannable.getSpanFlags(span);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ActionRouter.routeUrl(getOwnerActivity(), this, span.getURL());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };

        spannable.setSpan(clickableSpan, 0, spannable.length(), spanFlags);
        spannable.removeSpan(span);
    }

    /**
     * Splits seconds into days, hours of the day, minutes of the hour and seconds of the minute.
     * For example, 90061 gives day 1, hour 1, min 1, sec 1. An empty format returns an empty
     * string, and a format without any token comes back unchanged.
     */
    private String formatRemainTime(long remainSec, String format) {
        long day = remainSec / 86400;
        long hour = remainSec % 86400 / 3600;
        long min = remainSec % 3600 / 60;
        long sec = remainSec % 60;

        String result = "";
        if (TextUtils.isEmpty(format)) {
            return result;
        }

        if (!format.contains("%day%") && !format.contains("%hour%") &&
                !format.contains("%min%") && !format.contains("%sec%")) {
            return format;
        }

        if (format.contains("%day%")) {
            result = format.replace("%day%", day + "");
        }

        // Once an earlier token has been replaced, later tokens are replaced in result so earlier
        // substitutions are kept; result is still empty only while nothing has been replaced.
        if(format.contains("%hour%")) {
            if(result.isEmpty()) {
                result = format.replace("%hour%", hour + "");
            }else {
                result = result.replace("%hour%", hour + "");
            }

        }
        if(format.contains("%min%")) {
            if(result.isEmpty()) {
                result = format.replace("%min%", min + "");
            }else {
                result = result.replace("%min%", min + "");
            }
        }

        if(format.contains("%sec%")) {
            if(result.isEmpty()) {
                result = format.replace("%sec%",  sec+ "");
            }else {
                result = result.replace("%sec%",  sec+ "");
            }
        }

        return result;
    }

    /**
     * Adds a task that fires once the elapsed sleepSec reaches threshold and rewrites target on
     * every tick. An AlignTextView, or a plain TextView without warnDetailView, gets template with
     * the placeholder replaced using timeFormat. A TextView with warnDetailView switches to
     * warnDetailFormat once the time left drops below warnSec.
     */
    private void startCountdown(final TextView warnDetailView, final View target,
                                final long threshold, final String template, final String placeholder) {
        if (timeMachine == null) {
            timeMachine = new TimeMachine(1L);
        }
        countdownTask = new TimeMachine.AbsoluteConditionTask(threshold) {
            @Override
            public void onTick(boolean isFinished, long threshold, long sleepSec, long consumedMs) {
                Logger2.debugFormat("====== AbsoluteConditionTask %s: " +
                        "Do task when threshold(%s sec) reached, now sleepSec: %s sec",
                        hashCode(), conditionTime, sleepSec);

                // At the threshold the countdown stops and the check is resubmitted, and the text
                // below is still updated once with the time left clamped to 0.
                if (sleepSec >= conditionTime) {
                    cancelCountdown();
                    submitAntiCheck();
                }

                // For example, a threshold of 120 with sleepSec 30 leaves 90 seconds to display.
                long timeLeft = conditionTime - sleepSec;
                if (target instanceof AlignTextView) {
                    // replaceAll treats placeholder as a regular expression; "%before_start%"
                    // contains no regex metacharacters, so it matches literally.
                    if (template.contains(placeholder)) {
                        ((AlignTextView) target).updateContent(
                                template.replaceAll(placeholder, formatRemainTime(timeLeft < 0 ? 0 : timeLeft, timeFormat)),
                                ResHelper.getColorId("m4399_ope_color_666666"), 4, 14);
                    }
                } else  if (target instanceof TextView) {
                    TextView targetView =(TextView) target;
                    if ( null != warnDetailView) {
                        // On the first tick inside the warning window, for example warnSec 60 and
                        // timeLeft 59, the title switches to remainTitleNormal.
                        if (timeLeft == warnSec - 1) {
                            warnDetailView.setText(remainTitleNormal);
                        }
                        if (timeLeft < warnSec) {
                            targetView.setText(Html.fromHtml(formatRemainTime(timeLeft < 0 ? 0 : timeLeft, warnDetailFormat)));
                        }
                    } else  {
                        if (template.contains(placeholder)) {
                            targetView.setText(Html.fromHtml(
                                    template.replaceAll(placeholder, formatRemainTime(timeLeft < 0 ? 0 : timeLeft, timeFormat))
                            ));
                        }
                    }
                }
            }
        };

        timeMachine.addTimeListener(countdownTask);
        timeMachine.start();
    }

    private void submitAntiCheck() {
        SdkFacade.getInstance().getAntiFraud().checkAndShow(SdkFacade.getInstance().getUser(), true, false,
                new ResultCallback4<PopupConfigResponse>() {
                    @Override
                    public void onResult(AlResult<PopupConfigResponse> result) {
                        // On an auth failure only the message is shown, and the dialog stays open
                        // with the countdown already stopped.
                        if (AccountResultChecks.isAuthFailed(result)) {
                            ToastUtils.show(result.message());
                            return;
                        }
                        // A login or register result clears the session; after that the dialog is
                        // dismissed and the anti-fraud check is stopped.
                        if (AccountResultChecks.isLoginOrRegistered(result)) {
                            AccountResultChecks.clearSession();
                        }
                        dismiss();
                        SdkFacade.getInstance().getAntiFraud().stop();
                    }
                });
    }

    @Override
    protected void initViews() {

        // With no button labels, 20 dp of bottom padding is added to the parent layout.
        if (TextUtils.isEmpty(negativeText) && TextUtils.isEmpty(positiveText)) {
            findViewById(ResHelper.getViewId("m4399_ope_id_fll_aga_parent"))
                    .setPadding(0, 0, 0, ResHelper.dpToPx(20.0F));
        }

        String placeholder = "%before_start%";

        AlignTextView titleView = (AlignTextView) findViewById(
                ResHelper.getViewId("m4399_ope_id_atv_title"));
        // The first text uses the full remainSec; the live countdown below starts only when
        // remainSec is positive and the title contains the placeholder.
        String tmpTitle = !TextUtils.isEmpty(titleText) && titleText.contains(placeholder) ?
                titleText.replaceAll(placeholder, formatRemainTime(remainSec, timeFormat)) : titleText;
        titleView.bindContent(tmpTitle, ResHelper.getColorId("m4399_ope_color_666666"), 4, 15);

        if (remainSec > 0 && !TextUtils.isEmpty(titleText) && titleText.contains(placeholder)) {
            startCountdown(null, titleView, remainSec, titleText, placeholder);
        }

        AlignTextView contentView = (AlignTextView) findViewById(
                ResHelper.getViewId("m4399_ope_id_atv_content"));
        String tmpContent = !TextUtils.isEmpty(contentText) && contentText.contains(placeholder) ?
                contentText.replaceAll(placeholder, formatRemainTime(remainSec, timeFormat)) : contentText;
        contentView.bindContent(tmpContent, ResHelper.getColorId("m4399_ope_color_888888"), 3, 12);

        if (remainSec > 0 && !TextUtils.isEmpty(contentText) && contentText.contains(placeholder)) {
            startCountdown(null, contentView, remainSec, contentText, placeholder);
        }

        // Clicks on A labels in title and content come back through onResult.
        titleView.setOnALabelClick(this);
        contentView.setOnALabelClick(this);

        // The remaining-time row is handled only when both remainSec and warnSec are positive;
        // otherwise the layout keeps it as declared.
        if (remainSec > 0 && warnSec > 0) {
             TextView remainTimeTitle = (TextView) findViewById(
                     ResHelper.getViewId("m4399_ope_id_tv_remaining_title"));
            TextView remainTimeView = (TextView) findViewById(
                    ResHelper.getViewId("m4399_ope_id_tv_remaining_time"));
            // warn is true while remainSec is at least warnSec, for example 300 and 60. Only then
            // is the title view passed on, so the countdown can switch it to remainTitleNormal
            // later.
            boolean warn = remainSec >= warnSec;
            String rtTitle = warn ? remainTitleWarn : remainTitleNormal;
            remainTimeTitle.setVisibility(TextUtils.isEmpty(rtTitle) ? View.GONE : View.VISIBLE);
            remainTimeTitle.setText(Html.fromHtml(rtTitle));

            boolean needShowTimer = !TextUtils.isEmpty(remainText);
            remainTimeView.setVisibility(needShowTimer ? View.VISIBLE : View.GONE);

            if (needShowTimer) {
                String tmpRemain = remainText.contains(placeholder) ?
                        remainText.replaceAll(placeholder, formatRemainTime(remainSec, timeFormat)) : remainText;
                remainTimeView.setText(Html.fromHtml(tmpRemain));
                startCountdown(warn ? remainTimeTitle : null
                        , remainTimeView, remainSec, remainText, placeholder);

            }

            // The row's container is hidden when neither the title nor the time view is visible.
            boolean remainingShown = remainTimeTitle.getVisibility() == View.VISIBLE ||
                    remainTimeView.getVisibility() == View.VISIBLE;
            findViewById(ResHelper.getViewId("m4399_ope_id_ll_remaining")).setVisibility(remainingShown ? View.VISIBLE : View.GONE);
        }

        TextView ptrView = (TextView) findViewById(ResHelper.getViewId("m4399_ope_id_tv_detail"));
        // The detail row stays hidden unless there is detail text; detailClickListener is attached
        // only to a shown row.
        if (!TextUtils.isEmpty(detailText)) {
            ptrView.setText(detailText);
            View detail = findViewById(ResHelper.getViewId("m4399_ope_id_ll_detail"));
            detail.setVisibility(View.VISIBLE);
            detail.setOnClickListener(detailClickListener);
        }

        setDimAmount(dimAmount);
        SdkFacade.getInstance().getFabController()
                .onSourceDismissed(FabController.ShowSource.ANTI);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // dispatch touch event
        SdkFacade.getInstance().getFabController().dispatchTouch(event);
        // Touches are first forwarded to the floating-button controller and then handled as usual.
        return super.onTouchEvent(event);
    }

    /**
     * The work runs 800 ms later on a Handler tied to the calling thread's Looper, so countdown
     * ticks can still arrive during the delay. Any Throwable from the real dismiss is swallowed.
     */
    @Override
    public void dismiss() {
        // Stop the countdown and dismiss after a short delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                cancelCountdown();
                try {
                    AgaDialog.super.dismiss();
                } catch (Throwable ignored) {
                    // Ignored
                }
            }
        }, 800);
    }

    @Override
    public void onResult(AlResult<String> result) {
        // Opens the URL delivered by an A-label click in the title or content.
        ActionRouter.routeUrl(getOwnerActivity(), this, result.data());
    }

    @Override
    protected void initData() {
        // Button views are set up by super.initData, so link handling must come after it; only
        // non-empty labels are processed.
        super.initData();
        if (!TextUtils.isEmpty(negativeText)) {
            makeLinksClickable((TextView) findViewById(ResHelper.getViewId("m4399_id_tv_negative")));
        }
        if (!TextUtils.isEmpty(positiveText)) {
            makeLinksClickable((TextView) findViewById(ResHelper.getViewId("m4399_id_tv_positive")));
        }
    }
}
