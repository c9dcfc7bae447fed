/*
 * An ID-number field whose single constraint rejects input that would push the plain character
 * count past getConstraintLength(), showing a formatted limit message. The constraint is installed
 * fresh on every onCreateInputConnection.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.m4399.operate.ResHelper;

public class IdCardSerialEditText extends ConstraintEditText {

    public IdCardSerialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IdCardSerialEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only this constructor sets plain text input; the two-argument one skips it.
        setInputType(InputType.TYPE_CLASS_TEXT);
    }

    private TextConstraint[] createConstraints() {
        return new TextConstraint[]{
                new TextConstraint() {
                    @Override
                    public String errorMessage(Editable dest, int dstart, String src) {
                        String errMsg = "";
                        // Counts the whole current text plus the incoming text: with a limit of
                        // 18, text of 17 characters accepts one more character and rejects two.
                        if (getConstraintLength() > 0
                                && dest.length() + src.length() > getConstraintLength()) {
                            errMsg = ResHelper.getFormattedStringById(ResHelper.getStringId("m4399_ope_bind_id_card_max"),
                                    getConstraintLength() + "");
                        }
                        return errMsg;
                    }
                }
        };
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Installed before super so the parent wraps the connection.
        setConstraints(createConstraints());
        return super.onCreateInputConnection(outAttrs);
    }
}
