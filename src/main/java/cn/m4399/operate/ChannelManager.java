/*
 * Keeps two preference values: the last pay channel used, and a record of which of channels "54"
 * and "55" the pay config offered last time. updateChannels compares the stored record with the
 * current PayConfig and clears the saved latest channel in two cases. It then rewrites the record,
 * so it must run after the new config is loaded.
 */
package cn.m4399.operate;

/**
 * Stores the latest pay channel and the wechat channel in preferences.
 */
public class ChannelManager {
    private static final String LATEST_CHANNEL_KEY = "PayPref.KEY_LATEST_CHANNEL";
    private static final String WECHAT_CHANNEL_KEY = "PayPref.KEY_WECHAT_CHANNEL";

    public static String getLatestChannel(String defChannel) {
        return Prefs.get(LATEST_CHANNEL_KEY, defChannel);
    }

    public static void saveLatestChannel(String channel) {
        Logger2.debugFormat("--- save channel: %s", channel);
        Prefs.put(LATEST_CHANNEL_KEY, channel);
    }

    public static void updateChannels(PayConfig payConfig) {
        String currChannel = getLatestChannel("");

        String currWechat = getWechatChannel();
        boolean h5Exist = (payConfig.findChannel("54") != null);
        boolean mpExist = (payConfig.findChannel("55") != null);
        Logger2.debugFormat("### memoChannel: %s prevWechat: %s, hasWechatH5: %s, hasWechatMp: %s",
                currChannel, currWechat, h5Exist, mpExist);

        // Remove the channel if need.
        if ("54".equals(currChannel)
                && "54".equals(currWechat)
                && h5Exist && mpExist) {
            // Example: "54" was saved while only "54" was offered; now both are offered, so the
            // saved choice is cleared.
            saveLatestChannel("");
        }
        // Example: the record was "5455" and now "55" is gone while "54" remains; a saved "54" is
        // likewise cleared.
        if ("54".equals(currChannel)
                && "5455".equals(currWechat)
                && h5Exist && !mpExist) {
            saveLatestChannel("");
        }
        // Runs after the checks above, since they compare against the previous record.
        saveWechatChannel(h5Exist, mpExist);
        Logger2.debugFormat("*** currChannel: %s currWechat: %s",
                getLatestChannel(""), getWechatChannel());
    }

    private static String getWechatChannel() {
        return Prefs.get(WECHAT_CHANNEL_KEY, "");
    }

    private static void saveWechatChannel(boolean h5Exist, boolean mpExist) {
        // Records which wechat sub-channels are available.
        String channel;
        if (h5Exist && mpExist) {
            channel = "5455";
        } else if (h5Exist) {
            channel = "54";
        } else if (mpExist) {
            channel = "55";
        } else {
            channel = "";
        }
        Prefs.put(WECHAT_CHANNEL_KEY, channel);
    }
}
