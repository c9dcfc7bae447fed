/*
 * Holds one game role's fields read from a JSON object; every field except score is final.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public class RoleInfo {
    // 当前用户登录的服务器id
    public final int serverId;
    // 玩家的用户id
    public final String uid;
    // 游戏角色的id
    public final String roleId;
    // 游戏角色的名称
    public final String roleName;
    // 游戏角色的头像
    public final String roleAvatar;
    // 积分
    public float score;

    public RoleInfo(@NonNull JSONObject data) {
        serverId = data.optInt("server_id");
        uid = data.optString("uid");
        roleId = data.optString("role_id");
        roleName = data.optString("role_name");
        roleAvatar = data.optString("role_avatar");
        // Float.parseFloat throws NumberFormatException when "score" is absent or not a number, so
        // the constructor fails instead of defaulting, unlike the other fields.
        score = Float.parseFloat(data.optString("score"));
    }
}
