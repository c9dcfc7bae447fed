package cn.m4399.operate;

class IntUtil {

    /**
     * The value, or def for a negative (unset) value.
     */
    static int orDefault(int value, int def) {
        return value < 0 ? def : value;
    }
}
