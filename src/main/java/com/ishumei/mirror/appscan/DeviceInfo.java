/*
 * Holds thirteen string values, each tagged with a FieldKey annotation, that are filled in only
 * through the public setters. Only paramA96 has a public getter; ten other fields have private
 * getters, and paramA38 and paramA39 have no getter at all. No setter checks its input, so any
 * field stays null until its setter runs, and copy builds a second instance from part of this
 * state.
 */
package com.ishumei.mirror.appscan;

public final class DeviceInfo {
    @FieldKey("a10")
    private String paramA10;
    @FieldKey("a13")
    private String paramA13;
    @FieldKey("a96")
    private String paramA96;
    @FieldKey("a11")
    private String paramA11;
    @FieldKey("a6")
    private String paramA6;
    @FieldKey("a7")
    private String paramA7;
    @FieldKey("a1")
    private String paramA1;
    @FieldKey("a2")
    private String paramA2;
    @FieldKey("a97")
    private String paramA97;
    @FieldKey("e")
    private String paramE;
    @FieldKey("a98")
    private String paramA98;
    @FieldKey("a38")
    private String paramA38;
    @FieldKey("a39")
    private String paramA39;

    private String getParamA2() {
        return paramA2;
    }

    private String getParamA97() {
        return paramA97;
    }

    private String getParamA98() {
        return paramA98;
    }

    private String getParamA11() {
        return paramA11;
    }

    private String getParamA6() {
        return paramA6;
    }

    private String getParamA10() {
        return paramA10;
    }

    private String getParamA7() {
        return paramA7;
    }

    private String getParamA13() {
        return paramA13;
    }

    private String getParamA1() {
        return paramA1;
    }

    private String getParamE() {
        return paramE;
    }

    public final void setParamA2(String paramA2) {
        this.paramA2 = paramA2;
    }

    public final void setParamA97(String paramA97) {
        this.paramA97 = paramA97;
    }


    /**
     * The no-argument constructor sets no field, so every value starts as null and is filled in
     * only by the setters.
     */
    public DeviceInfo() {
    }

    public final void setParamA98(String paramA98) {
        this.paramA98 = paramA98;
    }

    public final String getParamA96() {
        return paramA96;
    }

    public final void setParamA96(String paramA96) {
        this.paramA96 = paramA96;
    }

    public final void setParamA11(String paramA11) {
        this.paramA11 = paramA11;
    }

    public final void setParamA6(String paramA6) {
        this.paramA6 = paramA6;
    }

    public final void setParamA10(String paramA10) {
        this.paramA10 = paramA10;
    }

    public final void setParamA7(String paramA7) {
        this.paramA7 = paramA7;
    }

    public final void setParamA13(String paramA13) {
        this.paramA13 = paramA13;
    }

    public final void setParamA1(String paramA1) {
        this.paramA1 = paramA1;
    }

    public final void setParamE(String e) {
        paramE = e;
    }

    public final void setParamA38(String paramA38) {
        this.paramA38 = paramA38;
    }

    public final void setParamA39(String paramA39) {
        this.paramA39 = paramA39;
    }

    /**
     * Builds a shallow copy whose fields point at the same String objects, which works because
     * String is immutable. Only paramA10, paramA13, paramA96, paramA11, paramA6, paramA7 and
     * paramA1 are carried over. paramA2, paramA97, paramE, paramA98, paramA38 and paramA39 stay
     * null in the new instance.
     */
    private DeviceInfo copy() {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.paramA10 = this.paramA10;
        deviceInfo.paramA13 = this.paramA13;
        deviceInfo.paramA96 = this.paramA96;
        deviceInfo.paramA11 = this.paramA11;
        deviceInfo.paramA6 = this.paramA6;
        deviceInfo.paramA7 = this.paramA7;
        deviceInfo.paramA1 = this.paramA1;
        return deviceInfo;
    }
}
