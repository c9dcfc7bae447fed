/*
 * The share sheet as the presenter drives it: image loading, channel swapping, click binding,
 * toasts and the hand-off to a channel.
 */
package cn.m4399.operate.main.share;

import cn.m4399.operate.ResultCallback4;

import java.util.ArrayList;

/**
 * The share sheet as its presenter sees it.
 */
interface ShareView {
    void bindItemClicks(ShareModel.ShareEntity entity, ArrayList<ShareModel.ItemEntity> internalItems,
                        ArrayList<ShareModel.ItemEntity> externalItems);

    void showToast(String msg);

    /**
     * SharePresenter reacts only to a successful result.
     */
    void loadShareImage(ShareModel.ShareEntity entity, ResultCallback4<Void> callback);

    void refreshChannels(ShareModel.ShareEntity entity);

    void shareTo(String channel, ShareModel.ShareEntity entity);
}
