package cn.m4399.operate;

/**
 * The pay channel ids the SDK can pay with, and what each group allows.
 */
public class ChannelCodes {
    private static final String[] KNOWN = {"0", "39", "54", "55", "77", "126", "136", "222", "160"};
    /* Card channels: the card's face value is paid, coupons do not apply. */
    private static final String[] HANDY_MONEY = {"222", "160"};
    /* Channels whose result is only known after a status query. */
    private static final String[] LIMITED = {"39", "54", "55", "126", "136"};

    public static boolean isKnownChannel(String channelId) {
        return contains(KNOWN, channelId);
    }

    public static boolean isHandyMoneyChannel(String channelId) {
        return contains(HANDY_MONEY, channelId);
    }

    public static boolean isLimitedChannel(String channelId) {
        return contains(LIMITED, channelId);
    }

    private static boolean contains(String[] ids, String channelId) {
        for (String id : ids) {
            if (id.equals(channelId)) {
                return true;
            }
        }
        return false;
    }
}
