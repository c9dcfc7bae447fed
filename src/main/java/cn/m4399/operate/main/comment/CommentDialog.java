/*
 * Shows a comment prompt built from a CommentEntity and keeps two per-day records in Prefs as
 * "yyyy-MM-dd,count" strings. One counts experience visits against entity.times, and the other
 * counts declines against entity.totalTimes. The positive button starts the comment holder's timer
 * and the top button opens CommentFragment. The comment outcome later arrives through the
 * voidCallback this dialog installs on SdkFacade. The dialog also observes SdkFacade and closes
 * when a UserModel is published.
 */
package cn.m4399.operate.main.comment;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.component.ActionRouter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class CommentDialog extends AbsDialog
        implements View.OnClickListener, Observer, ResultCallback4<String> {
    /**
     * Key of the day,count record of declines, capped by entity.totalTimes.
     */
    static final String NOT_PROMPT_TIMES_KEY = "key_comment_not_prompt_times";
    /**
     * Key of the day,count record kept by checkExperienceLimit, capped by entity.times.
     */
    static final String EXPERIENCE_TIMES_KEY = "key_comment_experience_again_times";
    private final CommentEntity entity;

    public CommentDialog(@NonNull final Activity activity, final CommentEntity entity) {
        super(activity,
                new DialogParams()
                        .layout(ResHelper.getLayoutId("m4399_ope_comment_dialog"))
                        .width(ResHelper.getDimenId("m4399_dialog_width_304")));

        setOwnerActivity(activity);
        this.entity = entity;
        // Replaces any earlier voidCallback, so only the newest dialog gets the comment outcome.
        // On success it counts an experience visit and closes, and in either case it toasts the
        // entity's matching message.
        SdkFacade.getInstance().voidCallback = new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                boolean hasBonus = result.success();
                // comment successfully
                if (hasBonus) {
                    checkExperienceLimit();
                    dismiss();
                }
                ToastUtils.show(hasBonus ? entity.commentSuccess : entity.unComment);
            }
        };
    }

    /**
     * An empty or null name hides the button. Otherwise the name is rendered as HTML and clicks go
     * to onClick, which tells the buttons apart by view id.
     */
    private void bindButton(Button actionBtn, String buttonName) {
        if (TextUtils.isEmpty(buttonName)) {
            actionBtn.setVisibility(View.GONE);
        } else {
            actionBtn.setText(Html.fromHtml(buttonName));
            actionBtn.setOnClickListener(this);
        }
    }

    /**
     * Counts at most one decline per day. With no record it writes today,1, and a record from an
     * earlier day below totalTimes becomes today with count+1. A record dated today, or one
     * already at the cap, is left alone. E.g. an earlier day with count 2 and totalTimes 3 becomes
     * today,3.
     */
    private void recordNotPromptTimes() {
        String nowDay = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String countString = Prefs.getString(CommentDialog.NOT_PROMPT_TIMES_KEY, "");
        if (!TextUtils.isEmpty(countString)) {
            String[] result = countString.split(",");
            if (!result[0].equals(nowDay)
                    && Integer.parseInt(result[1]) < entity.totalTimes) {
                Prefs.putString(NOT_PROMPT_TIMES_KEY,
                        nowDay + "," + (Integer.parseInt(result[1]) + 1));
            }
        } else {
            Prefs.putString(NOT_PROMPT_TIMES_KEY, nowDay + "," + 1);
        }

    }

    /**
     * Returns true once today's count has reached entity.times. A record from today below the
     * limit is bumped by one, and if that reaches the limit a decline is also recorded and true is
     * returned. No record, or one from another day, restarts at today,1 and returns false. E.g.
     * with times 2, today,1 becomes today,2 and returns true. The stored value must hold a day and
     * a count separated by a comma.
     */
    private boolean checkExperienceLimit() {
        String countString = Prefs.getString(EXPERIENCE_TIMES_KEY, "");
        String nowDay = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        if (!TextUtils.isEmpty(countString)) {
            String[] result = countString.split(",");
            if (result[0].equals(nowDay)) {
                if (Integer.parseInt(result[1]) >= entity.times) {
                    return true;
                }
                int currentTimes = Integer.parseInt(result[1]) + 1;
                Prefs.putString(EXPERIENCE_TIMES_KEY, nowDay + "," + currentTimes);
                if (currentTimes >= entity.times) {
                    recordNotPromptTimes();
                    return true;
                }
            } else {
                Prefs.putString(EXPERIENCE_TIMES_KEY, nowDay + "," + 1);
            }

        } else {
            Prefs.putString(EXPERIENCE_TIMES_KEY, nowDay + "," + 1);
        }

        return false;
    }

    @Override
    protected void initViews() {
        // Without an entity the views cannot be filled, so this closes before any observer is
        // added.
        if (entity == null) {
            ToastUtils.show(ResHelper.getStringId("m4399_error_broken_state"));
            dismiss();
            return;
        }

        // Paired with deleteObserver in dismiss(), so update() can close this dialog only while it
        // is showing.
        SdkFacade.getInstance().addObserver(this);
        ImageView btnClose = (ImageView) findViewById(ResHelper.getViewId("m4399_ope_id_iv_close"));
        btnClose.setVisibility(entity.closeVisible ? View.VISIBLE : View.GONE);
        btnClose.setOnClickListener(this);

        AlignTextView aTV = (AlignTextView) findViewById(ResHelper.getViewId("m4399_ope_id_atv_message"));
        aTV.bindContent(entity.content, ResHelper.getColorId("m4399_ope_color_333333"), 3f, 16);
        // Label clicks in the message come back through onResult(String), which routes the data as
        // a URL.
        aTV.setOnALabelClick(this);

        Button btnTop = (Button) findViewById(ResHelper.getViewId("m4399_ope_id_btn_top"));
        Button btnNegative = (Button) findViewById(ResHelper.getViewId("m4399_ope_id_btn_negative"));
        Button btnPositive = (Button) findViewById(ResHelper.getViewId("m4399_ope_id_btn_positive"));
        bindButton(btnTop, entity.topButtonEntity.name);
        bindButton(btnNegative, entity.negativeButtonEntity.name);
        bindButton(btnPositive, entity.positiveButtonEntity.name);

        // The divider shows only when both the negative and positive buttons are visible.
        findViewById(ResHelper.getViewId("m4399_ope_id_line"))
                .setVisibility(((btnNegative.getVisibility() == View.VISIBLE && btnPositive.getVisibility() == View.VISIBLE)) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initData() {
    }

    @Override
    public void dismiss() {
        // Only a cycle of 0 releases the shared comment holder, whichever path dismissed the
        // dialog.
        if (entity != null && entity.cycle == 0) {
            SdkFacade.getInstance().commentHolder.release();
        }
        SdkFacade.getInstance().deleteObserver(this);
        super.dismiss();
    }

    @Override
    public void onResult(AlResult<String> result) {
        ActionRouter.routeUrl(SdkFacade.getInstance().getActivity(), this, result.data());
    }

    @Override
    public void onClick(View v) {
        int itemId = v.getId();
        if (itemId == ResHelper.getViewId("m4399_ope_id_iv_close")) {
            // Closing with the icon counts as an experience visit.
            checkExperienceLimit();
            dismiss();
        } else if (itemId == ResHelper.getViewId("m4399_ope_id_btn_top")) {
            // Show comment fragment
            AbsActivity.builder(getOwnerActivity(), OperateActivity.class)
                    .fragment(CommentFragment.class)
                    .themeRes(ResHelper.getStyleId("m4399.Operate.Theme.Activity.Translucent")).start();
        } else if (itemId == ResHelper.getViewId("m4399_ope_id_btn_negative")) {
            recordNotPromptTimes();
            dismiss();
        } else if (itemId == ResHelper.getViewId("m4399_ope_id_btn_positive")) {
            // Closes first, then starts the holder's timer unless this call finds or reaches the
            // experience limit.
            dismiss();
            if (checkExperienceLimit()) {
                return;
            }
            SdkFacade.getInstance().commentHolder.startTimer(entity);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            // Any throwable from dismiss is swallowed so the notification carries on.
            try {
                dismiss();
            } catch (Throwable ignored) {
            }
        }
    }
}
