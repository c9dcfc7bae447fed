package cn.m4399.operate.api;

import android.app.Activity;

import cn.m4399.operate.FriendshipManager;
import cn.m4399.operate.PtUserFactory;

/**
 * Friendship provides social ability among players in a game.
 */
public class Friendship {
    public static final int FOLLOW = 0;
    public static final int FOLLOWER = 1;
    public static final int MUTUAL = 2;
    public static final int BLACK = 3;

    /**
     * Get the basic information of current user.
     *
     * @return The current PtUser
     */
    public static PtUser getPtUser() {
        return PtUserFactory.currentPtUser();
    }

    /**
     * List the follows, followers and blacklisted users of the current user.
     *
     * @param offset   The offset to start from
     * @param limit    The number of items to fetch
     * @param listener Async callback with FriendshipModel
     */
    public static void list(int offset, int limit, final OpeDataListener<FriendshipModel> listener) {
        FriendshipManager.getInstance().queryFriends(offset, limit, listener);
    }

    /**
     * Follow a user with the rawId.
     *
     * @param rawId    The rawId of a user
     * @param listener Async callback to return results.
     */
    public static void follow(String rawId, final OpeDataListener<Void> listener) {
        FriendshipManager.getInstance().follow(rawId, listener);
    }

    /**
     * Unfollow a user you are following with the rawId.
     *
     * @param rawId    The rawId of a user
     * @param listener Async callback to return results
     */
    public static void unfollow(String rawId, final OpeDataListener<Void> listener) {
        FriendshipManager.getInstance().unfollow(rawId, listener);
    }

    /**
     * Search a user with the rawId.
     *
     * @param rawId    A rawId identifier of a user
     * @param listener Async callback to return result
     */
    public static void search(String rawId, final OpeDataListener<FriendshipModel> listener) {
        FriendshipManager.getInstance().queryFriendDetail(rawId, listener);
    }

    /**
     * Invite a user.
     *
     * @param activity The current activity
     * @param rawId    The rawId of a user
     * @param listener Async callback to return results
     */
    public static void invite(Activity activity, String rawId, final OpeDataListener<Void> listener) {
        FriendshipManager.getInstance().invite(activity, rawId, listener);
    }
}
