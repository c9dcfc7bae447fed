package cn.m4399.operate;

import android.text.TextUtils;

public class StringChecks {

    /**
     * True when every text is neither null nor empty.
     */
    public static boolean notEmpty(CharSequence[] texts) {
        for (CharSequence text : texts) {
            if (TextUtils.isEmpty(text)) {
                return false;
            }
        }
        return true;
    }
}
