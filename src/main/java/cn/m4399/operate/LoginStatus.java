/*
 * Holds a carrier's pre-login result, with no setters. An integer operator is stored as its
 * decimal string, so 1 becomes "1". Constructors without newPhoneNo set it to false, and
 * isRegistered is always its opposite, so those constructors yield a registered status.
 */
package cn.m4399.operate;

/**
 * Pre-login state of the carrier in use: code (0 = ready), operator, SDK type and masked phone.
 */
public class LoginStatus {
    private final long code;
    private final String operatorType;
    private final int type;
    private final String phone;
    private final boolean newPhoneNo;

    public LoginStatus(long code, int operator, int type, String phone) {
        this(code, operator, type, phone, false);
    }

    public LoginStatus(long code, int operator, int type, String phone, boolean newPhoneNo) {
        this(code, String.valueOf(operator), type, phone, newPhoneNo);
    }

    public LoginStatus(long code, String operatorType, int type, String phone) {
        this(code, operatorType, type, phone, false);
    }

    private LoginStatus(long code, String operatorType, int type, String phone, boolean newPhoneNo) {
        this.code = code;
        this.operatorType = operatorType;
        this.type = type;
        this.phone = phone;
        this.newPhoneNo = newPhoneNo;
    }

    public boolean isNewPhoneNo() {
        return newPhoneNo;
    }

    public boolean isRegistered() {
        return !newPhoneNo;
    }
}
