/*
 * Binds one list entry, held as a JSONObject, to its views. bindViews looks up the thumbnail,
 * corner label and description by resource name. bind casts the item and fills in the icon,
 * corner_mark and title. bindViews must run before bind, because bind writes through the fields it
 * sets.
 */
package cn.m4399.operate;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.network.NetworkImageView;

import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class VipUpgradeHolder extends BaseHolder {
    private NetworkImageView thumbnail;
    private TextView cornerText;
    private TextView descText;

    VipUpgradeHolder() {
    }

    @Override // cn.m4399.operate.BaseHolder
    protected void bindViews(View parent) {
        this.thumbnail = (NetworkImageView) parent.findViewById(ResHelper.getViewId("m4399_ope_vip_upgrade_item_thumbnail"));
        this.cornerText = (TextView) parent.findViewById(ResHelper.getViewId("m4399_ope_vip_upgrade_item_tv_corner"));
        this.descText = (TextView) parent.findViewById(ResHelper.getViewId("m4399_ope_vip_upgrade_item_tv_desc"));
    }

    /**
     * optString returns an empty string for a missing key. An entry without "title" therefore
     * clears the description, and one without "icon" passes an empty URL, rather than either
     * throwing.
     */
    protected void bindItem(int position, JSONObject item) {
        this.thumbnail.setImageUrlWithProcessors(item.optString("icon"));
        // An empty corner mark hides the label. The other branch sets the text and shows the
        // label again.
        if (TextUtils.isEmpty(item.optString("corner_mark"))) {
            this.cornerText.setVisibility(View.GONE);
        } else {
            this.cornerText.setText(item.optString("corner_mark"));
            this.cornerText.setVisibility(View.VISIBLE);
        }
        this.descText.setText(item.optString("title"));
    }

    @Override // cn.m4399.operate.BaseHolder
    protected void bind(int position, Object item) {
        // An item that is not a JSONObject throws ClassCastException here.
        bindItem(position, (JSONObject) item);
    }
}
