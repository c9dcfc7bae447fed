/*
 * A name field whose single constraint limits length in weighted units. Each character from U+0391
 * to U+FFE5 counts as two and any other character counts as one, with a cap of twice
 * getConstraintLength(). The constraint is rebuilt and installed on each onCreateInputConnection,
 * before the parent decides whether to wrap the connection.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.m4399.operate.ResHelper;

public class IdCardNameEditText extends ConstraintEditText {

    private static final String CHINESE_CHAR_PATTERN = "[\u0391-\uFFE5]";

    public IdCardNameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IdCardNameEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only this constructor sets plain text input; the two-argument constructor goes through
        // the parent's default-style constructor instead.
        setInputType(InputType.TYPE_CLASS_TEXT);
    }

    private static int chineseAwareLength(String s) {
        int length = 0;

        // Each character is matched on its own, so "中a" gives 2 + 1 = 3 units.
        for (int i = 0; i < s.length(); i++) {
            if (s.substring(i, i + 1).matches(CHINESE_CHAR_PATTERN)) {
                length += 2;
            } else {
                length += 1;
            }
        }

        return length;
    }

    private TextConstraint[] createConstraints() {
        return new TextConstraint[]{
                new TextConstraint() {
                    @Override
                    public String errorMessage(Editable dest, int dstart, String src) {
                        String errMsg = "";
                        // With constraintLength 4 the cap is 8 units: three wide characters (6)
                        // plus one more (2) makes 8 and passes, but a fifth wide character would
                        // reach 10 and be rejected.
                        if (getConstraintLength() > 0
                                && chineseAwareLength(dest.toString()) + chineseAwareLength(src)
                                > (getConstraintLength() * 2)) {
                            errMsg = ResHelper.getFormattedStringById(
                                    ResHelper.getStringId("m4399_ope_bind_id_real_name_max"),
                                    getConstraintLength() + "",
                                    getConstraintLength() * 2 + "");
                        }
                        return errMsg;
                    }
                }
        };
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Set before super so the parent sees non-empty constraints and wraps the connection.
        setConstraints(createConstraints());
        return super.onCreateInputConnection(outAttrs);
    }
}
