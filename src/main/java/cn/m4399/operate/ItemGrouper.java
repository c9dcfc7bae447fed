/*
 * Splits the account's sorted pay channels into groups of equal rank. Up to getChannelIndex()
 * supported groups stay visible; every other group goes to overflowItems. collectItems returns the
 * visible groups, optionally followed by the overflow.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

class ItemGrouper {
    private final List<ChannelRank> visibleItems = new ArrayList<>();
    final List<ChannelRank> overflowItems = new ArrayList<>();

    ItemGrouper(String ordered) {
        PayConfig info = AppContext2.getInstance().getAccountInfo();
        int channelIndex = info.getChannelIndex();

        List<PayChannel2> sortedChannels = info.sortChannels();
        ChannelRank ranked = null;

        // channels of the same rank are merged; groups past the limit or unsupported go to overflowItems
        for (int i = 0; i < sortedChannels.size(); i++) {
            PayChannel2 chan = sortedChannels.get(i);
            // Merging relies on equal ranks being adjacent in sortChannels order. Ranks 1,1,2 give
            // two groups, the first holding two channels.
            if (ranked == null || chan.rank != ranked.rank) {
                ranked = new ChannelRank(chan, ordered);
                // Support is checked when a group is created, before later channels of the same
                // rank merge in. Once channelIndex groups are visible, every later group
                // overflows.
                if (visibleItems.size() < channelIndex && ranked.isAnyLeafSupported()) {
                    visibleItems.add(ranked);
                } else {
                    overflowItems.add(ranked);
                }
            } else {
                ranked.mergeLeaf(chan);
            }
        }
    }

    List<ChannelRank> collectItems(boolean includeOverflowed) {
        if (includeOverflowed) {
            // The overflow groups are appended to visibleItems itself, and that same list object
            // is returned.
            visibleItems.addAll(overflowItems);
        }
        return visibleItems;
    }
}
