package cn.m4399.operate;

/**
 * The channel page, told what the player picks on it.
 */
public interface ChannelView {
    void onChannelSelected(String channelId, boolean singleChannel);

    /**
     * @param switched false when the player dropped the coupon
     * @param token    the coupon id now picked
     */
    void onAccountUpdated(boolean switched, String token);
}
