package cn.m4399.operate.aga.anti.view;

import android.text.Editable;

/**
 * A rule for text about to be put at dstart in dest. A violated rule blocks the text when its
 * error message is not empty.
 */
public abstract class TextConstraint {

    /**
     * By default every rule is asked for its message, which alone decides.
     */
    public boolean isViolated(Editable dest, int dstart, String src) {
        return true;
    }

    public abstract String errorMessage(Editable dest, int dstart, String src);
}
