package cn.m4399.operate;

import android.support.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

class ChannelRank implements Comparable<ChannelRank> {
    private final String id;
    public final String channelName;
    public final String url;
    public final int rank;
    public final String tag;
    boolean inMtState;
    final boolean isDefault;

    /**
     * Holds the channel ids merged into this entry, starting with the constructor's own id; the
     * HashSet drops duplicate ids.
     */
    private final Set<String> leaves = new HashSet<String>();

    public ChannelRank(PayChannel2 leaf, String defId) {
        id = leaf.channelId;
        leaves.add(id);

        channelName = leaf.shortName;
        url = leaf.iconUrl;
        rank = leaf.rank;
        tag = leaf.introduction;
        inMtState = leaf.inMtState;

        // Only the first leaf's id is compared with defId; a leaf merged in later never makes this
        // entry the default.
        isDefault = id.equals(defId);
    }

    private boolean isSupported(String channel2) {
        // Returns false when no current order exists, so no leaf counts as supported before an
        // order is set.
        return AppContext2.getInstance().getOrder() != null &&
                AppContext2.getInstance().getOrder().isChannelSupported(channel2);
    }

    public void mergeLeaf(PayChannel2 leaf) {
        // Add the id of the merged channel
        leaves.add(leaf.channelId);
        // Stay in maintenance only while every leaf is in maintenance
        inMtState = inMtState && leaf.inMtState;
    }

    public boolean hasLeaf(String channelId2) {
        return leaves.contains(channelId2);
    }

    public boolean isAnyLeafSupported() {
        for (String leaf : leaves) {
            if (isSupported(leaf)) {
                return true;
            }
        }

        return false;
    }

    public String firstLeaf() {
        // HashSet iteration order is unspecified, so with several leaves this need not be the
        // constructor's id.
        return leaves.iterator().next();
    }

    public boolean isInMtState() {
        return inMtState;
    }

    @Override
    public int compareTo(@NonNull ChannelRank o) {
        // Sorting puts lower rank values first.
        return this.rank - o.rank;
    }

    @NonNull
    @Override
    public String toString() {
        return "ChannelRank{" +
                "id='" + id + '\'' +
                ", name='" + channelName + '\'' +
                ", url='" + url + '\'' +
                ", rank=" + rank +
                ", inMtState=" + inMtState +
                ", supported=" + isAnyLeafSupported() +
                ", defaultOne=" + isDefault +
                ", leaves=" + leaves +
                '}';
    }
}
