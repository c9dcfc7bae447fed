/*
 * An EditText that checks every piece of text the keyboard commits, and every clipboard paste,
 * against a set of TextConstraint objects before letting it in. Constraints are stored by
 * setConstraints and checked in satisfiesConstraints, which shows the first non-empty error as a
 * toast and rejects the text. Keyboard input is filtered by wrapping the input connection in
 * ConstraintInputConnection, which only happens if constraints are already set when
 * onCreateInputConnection runs. Paste is filtered in onTextContextMenuItem. constraintLength is a
 * plain number kept for subclasses to read inside their constraints.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ToastUtils;

public class ConstraintEditText extends EditText implements TextView.OnEditorActionListener {

    /**
     * Null until setConstraints is called; null or empty means no filtering.
     */
    private TextConstraint[] constraints;
    /**
     * Zero by default, and the subclass constraints treat zero or less as no limit.
     */
    private int constraintLength;

    public ConstraintEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ConstraintEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Registers itself as the editor-action listener; because onEditorAction returns false,
        // the default action handling still runs.
        setOnEditorActionListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    /**
     * 检查待插入的文本是否满足所有限制，不满足时提示错误
     *
     * @param cs 需要替换的目标
     * @return true, when satisfies regulations. false otherwise
     */
    private boolean satisfiesConstraints(CharSequence cs) {
        // Each constraint gets the current text, the selection start as the insertion point, and
        // the incoming text as a string.
        final Editable editable = getText();
        final int cursor = getSelectionStart();

        if (constraints == null) {
            return true;
        }

        for (TextConstraint constraint : constraints) {
            if (constraint.isViolated(editable, cursor, cs.toString())) {
                String error = constraint.errorMessage(editable, cursor, cs.toString());

                // A violated constraint only blocks input when it also supplies a non-empty
                // message; with an empty message the loop moves on to the next constraint.
                if (!TextUtils.isEmpty(error)) {
                    ToastUtils.show(error);
                    return false;
                }
            }
        }

        return true;
    }

    @Nullable
    private String getCopied() {
        ClipboardManager cm = (ClipboardManager) AppContext.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null && cm.getPrimaryClip() != null) {
            // Only the first item of the primary clip is read, and null is returned when that item
            // has no text.
            ClipData.Item item = cm.getPrimaryClip().getItemAt(0);
            CharSequence text = item.getText();
            return text != null ? text.toString() : null;
        } else {
            return null;
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection connection = super.onCreateInputConnection(outAttrs);
        final boolean hasConstraints = constraints != null && constraints.length > 0;

        // If there are no constraints at this moment, the plain connection is returned, so
        // constraints set later do not filter keyboard input until a new connection is created.
        return hasConstraints ? new ConstraintInputConnection(connection, true) : connection;
    }

    public void setConstraints(TextConstraint... constraints) {
        this.constraints = constraints;
    }

    public void setConstraintLength(int length) {
        constraintLength = length;
    }

    public int getConstraintLength() {
        return constraintLength;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            String copied = getCopied();
            // Returns true, consuming the paste, when the clipboard text is non-empty and breaks a
            // constraint; otherwise the && short-circuits and the normal paste runs.
            return !TextUtils.isEmpty(copied)
                    && !satisfiesConstraints(copied)
                    || super.onTextContextMenuItem(id);
        } else {
            return super.onTextContextMenuItem(id);
        }
    }

    private class ConstraintInputConnection extends InputConnectionWrapper
            implements InputConnection {

        ConstraintInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence cs, int newCursorPosition) {
            // super.commitText is only reached when the constraints pass; otherwise false is
            // returned and the text is dropped.
            return satisfiesConstraints(cs) && super.commitText(cs, newCursorPosition);
        }
    }
}
