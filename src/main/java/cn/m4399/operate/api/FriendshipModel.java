/*
 * Holds the result of friendship queries: a count, a flag for more results and four user lists,
 * each starting empty rather than null. Follow, Follower and Search add relation details to the
 * base user fields passed to PtUser's constructor.
 */
package cn.m4399.operate.api;

import java.util.ArrayList;
import java.util.List;

public class FriendshipModel {

    public int count;

    public boolean more;

    public List<Follow> follows = new ArrayList<Follow>();

    public List<Follower> followers = new ArrayList<Follower>();

    public List<PtUser> blackLists = new ArrayList<PtUser>();

    public List<Search> searchList = new ArrayList<Search>();

    static public class Follow extends PtUser {
        public String dateline;
        public String facetime;

        public boolean isFriend;

        /**
         * isFriend is a Boolean unboxed into a boolean field, so passing null throws
         * NullPointerException.
         */
        public Follow(String uid, Boolean isFriend, String dateline, String facetime, String name, String avatar) {
            super(uid, name, avatar);
            this.isFriend = isFriend;
            this.dateline = dateline;
            this.facetime = facetime;
        }
    }

    static public class Follower extends PtUser {
        public String facetime;

        public boolean isFriend;

        /**
         * As in Follow, a null isFriend throws NullPointerException when it is unboxed.
         */
        public Follower(String uid, String facetime, String name, String avatar, Boolean isFriend) {
            super(uid, name, avatar);
            this.facetime = facetime;
            this.isFriend = isFriend;
        }
    }

    static public class Search extends PtUser {

        public int rela;

        public Search(String uid, String name, String avatar, int relationship) {
            super(uid, name, avatar);
            rela = relationship;
        }
    }
}
