/*
 * An immutable, serializable record of a logged-in user. The no-arg constructor gives empty
 * strings, false flags and an id card state of 0, while the full constructor stores its arguments
 * as given, nulls included.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * 封装了一个登录用户的相关信息。
 */
public final class User implements Serializable {
    private final String uid;
    private final String name;
    private final String nick;
    private final String state;
    private final String phone;

    /**
     * The id card fields are plain values; this class does not check them against each other.
     */
    private final boolean idCheckedReal;
    private final int idCardState;
    private final boolean idCardEditable;

    /**
     * Gives an empty user whose getters return "" instead of null.
     */
    public User() {
        uid = "";
        name = "";
        nick = "";
        state = "";
        phone = "";
        idCheckedReal = false;
        idCardState = 0;
        idCardEditable = false;
    }

    public User(String uid, String name, String nick, String state, String phone, boolean idCheckedReal,
         int iDentityCardState, boolean isEditable) {
        this.uid = uid;
        this.name = name;
        this.nick = nick;
        this.state = state;
        this.phone = phone;
        this.idCheckedReal = idCheckedReal;
        this.idCardState = iDentityCardState;
        this.idCardEditable = isEditable;
    }

    /**
     * 返回用户 UID。uid 为用户登录的标识。
     *
     * @return 用户 UID。
     */
    public String getUid() {
        return uid;
    }

    /**
     * 返回用户名。name 是用户的用户名。
     *
     * @return 用户名。
     */
    public String getName() {
        return name;
    }

    /**
     * 返回昵称。nick 是用户的昵称。
     *
     * @return 昵称。
     */
    public String getNick() {
        return nick;
    }

    /**
     * 返回状态。
     *
     * @return 游戏状态。
     */
    public String getState() {
        return state;
    }

    /**
     * 返回手机号。
     *
     * @return 手机号。
     */
    public String getPhone() {
        return phone;
    }

    public int getIdCardState() {
        return idCardState;
    }

    public boolean isIdCheckedReal() {
        return idCheckedReal;
    }

    public boolean isIdCardEditable() {
        return idCardEditable;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints only uid, name, nick and state; phone and the id card fields are left out.
        return "User: [" + getUid() + "," + name + ", " + nick + ", " + state + "]";
    }
}
