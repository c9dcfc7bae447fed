/*
 * Stores per-user flags in Prefs, each key being a fixed prefix joined with the current user's
 * uid, so every account keeps its own record. The one-shot flags read first and then write:
 * consumeFirstCreateBall returns true once and then stores false, and checkAndMarkPromptNotice
 * returns false the first time for a time tag and true after that. Ball clicks and the last new
 * message are stored as plain values so they can be compared later.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.provider.SdkFacade;

public class FabPrefs {
    private static final String KEY_CLICKED_BALL = "key_has_clicked_ball";
    private static final String KEY_FIRST_CREATE_BALL = "key_first_create_ball";
    private static final String KEY_CLICK_NEW_MSG = "key_has_click_new_msg";
    private static final String KEY_PROMPT_NOTICE = "key_has_prompt_notice";

    private String clickedBallKey() {
        return KEY_CLICKED_BALL + "_" + provider().getUser().uid;
    }

    private String firstCreateBallKey() {
        return KEY_FIRST_CREATE_BALL + "_" + provider().getUser().uid;
    }

    private String newMsgKey() {
        return KEY_CLICK_NEW_MSG + "_" + provider().getUser().uid;
    }

    /**
     * The time tag comes after the uid, so each distinct tag gets its own prompt flag for the same
     * user.
     */
    private String promptNoticeKey(String timeTag) {
        return KEY_PROMPT_NOTICE + "_" + provider().getUser().uid + "_" + timeTag;
    }

    private SdkFacade provider() {
        return SdkFacade.getInstance();
    }

    boolean consumeFirstCreateBall() {
        boolean firstCreateBall = Prefs.getBoolean(firstCreateBallKey(), true);
        if (firstCreateBall) Prefs.putBoolean(firstCreateBallKey(), false);
        return firstCreateBall;
    }

    void markClickedBall() {
        Prefs.putBoolean(clickedBallKey(), true);
    }

    boolean isBallUnclicked() {
        return !Prefs.getBoolean(clickedBallKey(), false);
    }

    void saveNewMsg(String msg) {
        Prefs.putString(newMsgKey(), msg);
    }

    public boolean isSameNewMsg(String msg) {
        // msg must be non-null because equals is called on it; when nothing has been saved yet,
        // the stored default is null and the result is false.
        return msg.equals(Prefs.getString(newMsgKey(), null));
    }

    boolean checkAndMarkPromptNotice(String timeTag) {
        boolean hasTagImage = Prefs.getBoolean(promptNoticeKey(timeTag), false);
        if (!hasTagImage) Prefs.putBoolean(promptNoticeKey(timeTag), true);
        return hasTagImage;
    }
}
