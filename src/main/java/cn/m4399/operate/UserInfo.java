package cn.m4399.operate;

/**
 * The player a cloud archive call is made for.
 */
public class UserInfo {
    public String uid;
    public String state;
    public String level;
}
