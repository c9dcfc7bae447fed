/*
 * Immutable pair of a numeric code and a message, built only through of().
 */
package cn.m4399.operate;

public class OpeErrorCode {

    private int code;
    private String message;

    /**
     * Private so that callers go through of().
     */
    private OpeErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static OpeErrorCode of(int code) {
        // Every listed code and the default branch build a new instance with the code passed in,
        // so of never returns null and unknown codes keep their number.
        switch (code) {
            case 102102: {
                return new OpeErrorCode(code, "");
            }

            case 102223: {
                return new OpeErrorCode(code, "");
            }

            case 200025: {
                return new OpeErrorCode(code, "");
            }

            case 200039: {
                return new OpeErrorCode(code, "");
            }

            case 200050: {
                return new OpeErrorCode(code, "");

            }

            case 102508: {
                return new OpeErrorCode(code, "");
            }
            default:{
                return new OpeErrorCode(code, "");
            }
        }
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
