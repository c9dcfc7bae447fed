package cn.m4399.operate.api;

/**
 * A platform user: uid, nick and avatar url. Empty when nobody is logged in.
 */
public class PtUser {

    public String uid = "";

    public String name = "";

    public String avatar = "";

    public PtUser() {
    }

    public PtUser(String uid, String name, String avatar) {
        this.uid = uid;
        this.name = name;
        this.avatar = avatar;
    }
}
