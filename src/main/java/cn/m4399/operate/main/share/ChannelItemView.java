/*
 * Binds one share channel cell: views are looked up once by resource name, then each bind sets the
 * icon from func and the label from name.
 */
package cn.m4399.operate.main.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.BaseHolder;
import cn.m4399.operate.ResHelper;

/**
 * Holder of a share channel: its icon, chosen by the channel, and its name.
 */
class ChannelItemView extends BaseHolder<ShareModel.ItemEntity> {

    private ImageView icon;
    private TextView title;

    @Override
    protected void bindViews(View itemView) {
        icon = (ImageView) itemView.findViewById(ResHelper.getViewId("m4399_ope_share_item_iv"));
        title = (TextView) itemView.findViewById(ResHelper.getViewId("m4399_ope_share_item_tv"));
    }

    @Override
    protected void bind(int position, ShareModel.ItemEntity item) {
        String iconName;
        // The WeChat friend and moments channels share one icon and both QQ channels share
        // another; every other func, local actions such as make or save included, gets the game
        // box icon. A null func would throw here, though ShareModel fills it with optString.
        switch (item.func) {
            case "wxhy":
            case "wxpyq":
                iconName = "m4399_ope_share_weixin";
                break;
            case "qq":
            case "qzone":
                iconName = "m4399_ope_share_qq_icon";
                break;
            default:
                iconName = "m4399_ope_share_gamebox_icon";
                break;
        }
        icon.setImageResource(ResHelper.getDrawableId(iconName));
        title.setText(item.name);
    }
}
