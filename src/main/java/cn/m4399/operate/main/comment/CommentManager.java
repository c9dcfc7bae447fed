/*
 * Drives comment prompts in two flows. Each starts with a state check against CHECK_URL, then
 * fetches a CommentEntity from COMMENT_URL, and each goes on only when the check does not succeed.
 * The manual flow runs show, then ShowCheckCallback, then requestComment("1"), then
 * ShowResultCallback, which opens the dialog at once. The automatic flow runs checkAndShow, then
 * CheckCallback, then requestComment("2"), then ExperienceCallback, then startTimer. When the
 * timer fires, CommentTimerTask runs one more check, and CommentDialogCallback opens the dialog.
 * The entity and shown fields are shared with these callbacks, and the daily limits come from two
 * Prefs records.
 */
package cn.m4399.operate.main.comment;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.HttpResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Manage comment flows.
 */
public class CommentManager implements Observer {
    private static final String COMMENT_URL = "https://sdk.example/openapiv2/comment.html";
    private static final String CHECK_URL = "https://sdk.example/openapiv2/comment-check.html";
    /**
     * Entity waiting to be prompted. ExperienceCallback and startTimer set it, and
     * CommentTimerTask clears it when it fires. promptIfNeeded needs it to be non-null to restart
     * the timer.
     */
    CommentEntity entity;
    /**
     * Set by ShowResultCallback after a manual dialog opens, which keeps ExperienceCallback from
     * starting a timer. promptIfNeeded sets it back to false.
     */
    boolean shown;
    /**
     * Timer and task are set together in startTimer and cleared together in release.
     */
    private TimeMachine timeMachine;
    private TimeMachine.AbsoluteConditionTask timerTask;

    /**
     * Request comment entity from server, only accept 'CommentEntity'
     *
     * @param type "1" - manual comment, "2" - experience comment.
     */
    final void requestComment(String type, ResultCallback4<CommentEntity> callback) {
        ChainedMap params = SdkFacade.getInstance().getCommonParams();
        // The current user's state goes with every entity request, as it does with the state
        // check.
        params.put("state", SdkFacade.getInstance().getUser().state);
        params.put("type", type);
        // The inner callback passes the parsed result through unchanged.
        HttpRequestBuilder.post().setUrl(COMMENT_URL).addBodyParams(params)
                .executeAsync(CommentEntity.class, new ResultCallback4<CommentEntity>() {
                    @Override
                    public void onResult(AlResult<CommentEntity> result) {
                        callback.onResult(result);
                    }
                });
    }

    /**
     * Reads "key_comment_not_prompt_times" as "date,count". An empty value means no record and
     * gives false. A date equal to today gives true whatever the count. For another day the count
     * is compared with entity.totalTimes, so "D,3" with totalTimes 3 gives true and "D,2" gives
     * false.
     */
    final boolean isPromptLimitReached(CommentEntity entity) {
        String lastPromptTimes = Prefs.getString("key_comment_not_prompt_times", "");
        // Not prompted before.
        if (TextUtils.isEmpty(lastPromptTimes)) {
            return false;
        }

        String[] cells = lastPromptTimes.split(",");
        // Today is formatted as yyyy-MM-dd in the default locale and compared as a plain string
        // with the first cell.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        if (cells[0].equals(today)) {
            return true;
        }

        int times = Integer.parseInt(cells[1]);
        return times >= entity.totalTimes;
    }

    /**
     * A null entity gives false. Unlike the prompt check, this count only applies on the day it
     * records: another date gives false. With today's date, "today,2" counts as reached when
     * entity.times is at most 2.
     */
    boolean isExperienceLimitReached(CommentEntity entity) {
        if (entity == null) {
            return false;
        }

        String lastPromptTimes = Prefs.getString("key_comment_experience_again_times", "");
        // Not prompted before.
        if (TextUtils.isEmpty(lastPromptTimes)) {
            return false;
        }

        String[] cells = lastPromptTimes.split(",");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        if (!cells[0].equals(today)) {
            return false;
        }

        int times = Integer.parseInt(cells[1]);
        return times >= entity.times;
    }

    /**
     * The progress dialog travels down the chain. ShowCheckCallback dismisses it on a successful
     * check, or ShowResultCallback dismisses it once the entity request answers.
     */
    public void show(Activity activity) {
        ProgressDialog dialog = ProgressDialog.show(activity, ResHelper.getStringId("m4399_ope_loading"));
        checkState(new ShowCheckCallback(this, dialog, activity));
    }

    public void checkAndShow() {
        // Runs only when the cached comment config is enabled. The rest of the flow continues in
        // CheckCallback.
        if (SdkFacade.getInstance().getCachedData().commentConfig.enabled) {
            checkState(new CheckCallback(this));
        }
    }

    /**
     * Posts the common params plus the user state to CHECK_URL. A failed request yields
     * AlResult.BAD. Otherwise the body's code, result and message build the result, and org.json
     * supplies 0, false and an empty string for missing fields.
     */
    void checkState(final ResultCallback4<Void> callback) {
        ChainedMap params = SdkFacade.getInstance().getCommonParams();
        params.put("state", SdkFacade.getInstance().getUser().state);
        HttpRequestBuilder.post().setUrl(CHECK_URL).addBodyParams(params)
                .executeAsyncResponse(new ResultCallback4<HttpResponse>() {
                    @Override
                    public void onResult(AlResult<HttpResponse> result) {
                        if (!result.success()) {
                            callback.onResult(AlResult.BAD);
                            return;
                        }
                        JSONObject json = result.data().getBodyJson();
                        int code = json.optInt("code");
                        boolean flag = json.optBoolean("result");
                        String msg = json.optString("message");
                        callback.onResult(new AlResult<Void>(code, flag, msg));
                    }
                });
    }

    /**
     * Restarts the timer for a kept entity unless today's experience limit is reached, and only
     * when a fresh state check does not succeed.
     */
    void promptIfNeeded() {
        if (isExperienceLimitReached(entity)) {
            return;
        }

        if (entity != null) {
            checkState(new ResultCallback4<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    if (!result.success()) {
                        startTimer(entity);
                    }
                }
            });
        }
        // shown is reset right away, before the asynchronous check answers, so a later
        // ExperienceCallback may start a timer again.
        shown = false;
    }

    /**
     * Removes this observer and, when a timer exists, stops it and drops its listener. Nulling
     * both fields makes a second call skip the timer part.
     */
    void release() {
        SdkFacade.getInstance().deleteObserver(this);
        if (timeMachine != null && timerTask != null) {
            timeMachine.stop();
            timeMachine.removeTimeListener(timerTask);
            timeMachine = null;
            timerTask = null;
        }
    }

    /**
     * Releases any earlier timer first. It then builds a TimeMachine(1) with a CommentTimerTask
     * whose condition time is entity.cycle, and stores the entity for promptIfNeeded.
     */
    void startTimer(CommentEntity entity) {
        SdkFacade.getInstance().addObserver(this);
        release();
        this.entity = entity;
        timeMachine = new TimeMachine(1);
        timerTask = new CommentTimerTask(this, entity.cycle, entity);
        timeMachine.addTimeListener(timerTask);
        timeMachine.start();
    }

    @Override
    public void update(Observable observable, Object object) {
        if (object instanceof UserModel) {
            // User state changed, release timer task.
            release();
        }
    }
}
