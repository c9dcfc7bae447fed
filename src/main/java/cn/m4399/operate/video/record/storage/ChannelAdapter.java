/*
 * Binds one publish-channel cell: bindViews looks up the icon, title and label views once, and
 * bind then fills them from a ChannelItem through bindItem.
 */
package cn.m4399.operate.video.record.storage;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.BaseHolder;
import cn.m4399.operate.ResHelper;

/**
 * Holder of a channel item view.
 */
class ChannelAdapter extends BaseHolder {

    private ImageView icon;
    private TextView title;
    private TextView label;

    @Override
    protected void bindViews(View parent) {
        icon = (ImageView) parent.findViewById(ResHelper.getViewId("m4399_ope_share_item_iv"));
        title = (TextView) parent.findViewById(ResHelper.getViewId("m4399_ope_share_item_tv"));
        label = (TextView) parent.findViewById(ResHelper.getViewId("m4399_ope_share_item_tv_label"));
    }

    protected void bindItem(int position, ChannelItem item) {
        icon.setImageResource(item.iconRes);
        title.setText(item.name);
        // The label is shown only on the cell whose name equals the localized game store string,
        // so the channel is recognised by its display text, not by an id.
        label.setVisibility(item.name.equals(ResHelper.getString(ResHelper.getStringId("m4399_ope_share_game_store")))
                ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void bind(int position, Object data) {
        // data must be a ChannelItem; any other type throws ClassCastException here.
        bindItem(position, (ChannelItem) data);
    }

    static class ChannelItem {

        // 分享渠道名字
        String name;

        // 分享渠道图标
        int iconRes;

        ChannelItem(String name, int iconRes) {
            this.name = name;
            this.iconRes = iconRes;
        }
    }
}
