package cn.m4399.operate.main.share;

import android.app.Activity;
import android.os.Bundle;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the share sheet shows, read from the share config a page hands over: a title, a picture
 * url, the game box's share data, and four channel lists (picture or detail, inside or outside
 * the game box).
 */
public class ShareModel {

    /**
     * Opens the share sheet for the config.
     */
    public static void show(Activity activity, JSONObject json) {
        Bundle args = new Bundle();
        args.putSerializable(ShareDialogFragment.KEY_SHARE_ENTITY, parse(json));
        AbsActivity.builder(activity, OperateActivity.class)
                .fragment(ShareDialogFragment.class)
                .themeRes(ResHelper.getStyleId("m4399.Operate.Theme.Activity.Translucent"))
                .withArgs(args)
                .start();
    }

    static ShareEntity parse(JSONObject json) {
        ShareEntity entity = new ShareEntity();
        entity.title = json.optString("title");
        entity.url = json.optString("url");
        entity.config = json.optString("config");
        entity.notWeChat = json.optString("not_wechat");
        entity.notQQ = json.optString("not_qq");
        entity.picsInternal = items(json.optJSONArray("pics_internal"));
        entity.picsExternal = items(json.optJSONArray("pics_external"));
        entity.detailsInternal = items(json.optJSONArray("details_internal"));
        entity.detailsExternal = items(json.optJSONArray("details_external"));
        return entity;
    }

    private static ArrayList<ItemEntity> items(JSONArray array) {
        ArrayList<ItemEntity> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            ItemEntity item = new ItemEntity();
            item.func = o.optString("func");
            item.name = o.optString("name");
            items.add(item);
        }
        return items;
    }

    static class ShareEntity implements Serializable {
        String title;
        String url;
        String config;
        String notWeChat;
        String notQQ;
        ArrayList<ItemEntity> picsInternal;
        ArrayList<ItemEntity> picsExternal;
        ArrayList<ItemEntity> detailsInternal;
        ArrayList<ItemEntity> detailsExternal;
    }

    /**
     * One channel: func is the game box's channel ("wxhy", "wxpyq", "qq", "qzone", ...) or a
     * local action ("make" a picture, "save" it).
     */
    static class ItemEntity implements Serializable {
        String func;
        String name;
    }
}
