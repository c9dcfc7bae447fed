package cn.m4399.operate.api;

import android.support.annotation.NonNull;

import cn.m4399.operate.AchievementManager;
import cn.m4399.operate.EncryptedRequestBuilder;
import cn.m4399.operate.support.ChainedMap;

import java.util.List;

/**
 * Basic API for achievements.
 * Before using others, must call Achievement#init(gameKey)
 * 基本的成就API，初始化使用Achievement#init(gameKey)
 */
public class Achievement {

    /**
     * Update action.
     */
    public enum UpdateMode {
        UPDATE_ADD,
        UPDATE_SET,
        UPDATE_MAX
    }

    /**
     * Init achievements of your game with your game key.
     *
     * @param gameKey The {@link String} arguments. Your game key.
     *                游戏的gameKey
     */
    public static void init(String gameKey) {
        EncryptedRequestBuilder.INSTANCE.init(gameKey);
    }

    /**
     * Init achievements for a player.
     * 初始化玩家的成就
     *
     * @param uid       The {@link String} arguments. The player UID
     *                  用户UID
     * @param name      The {@link String} arguments. The player name
     *                  用户名
     * @param listener  The callback when finished
     */
    public static void initRole(String uid, String name, @NonNull OpeDataListener<Void> listener) {
        AchievementManager.getInstance().initRole(uid, name, listener);
    }

    /**
     * Check whether the role was initialized.
     * 检查role是否被初始化
     *
     * @param uid       The {@link String} arguments. The player UID
     *                  用户UID
     * @param name      The {@link String} arguments. The player name
     *                  用户名
     * @return {@link Boolean} Was the role initialized?
     *          role是否被初始化
     */
    public static boolean isRoleInit(String uid, String name) {
        return AchievementManager.getInstance().isRoleInit(uid, name);
    }

    /**
     * Get information about the achievements of a player.
     * 获取成就信息
     *
     * @param uid       The {@link String} arguments. The player UID
     *                  用户UID
     * @param name      The {@link String} arguments. The player name
     *                  用户名
     * @param listener  The callback when finished
     *                  成就列表返回回调
     */
    public static void getAchievementList(String uid, String name, @NonNull OpeDataListener<List<AchievementDetail>> listener) {
        AchievementManager.getInstance().getAchievementList(uid, name, listener);
    }

    /**
     * Report the progress of an achievement.
     * 上报成就进度
     *
     * @param uid                 The {@link String} arguments. The player UID
     *                            用户UID
     * @param name                The {@link String} arguments. The player name
     *                            用户名
     * @param mode                The {@link UpdateMode} arguments. How to report the progress: add\set\max.
     *                            上报进度方式，新增\设置\取大
     * @param achievementId       The {@link String} arguments. The id of the achievement.
     *                            成就ID
     * @param reachedProgress     The {@link Integer} arguments. The player's latest achievement progress
     *                            用户当前成就进度
     * @param listener            The result callback when finished
     *                            上报结果回调
     */
    public static void updateAchievement(String uid,
                String name,
                UpdateMode mode,
                String achievementId,
                int reachedProgress,
                @NonNull OpeDataListener<Void> listener) {

        if (mode == UpdateMode.UPDATE_ADD) {
            AchievementManager.getInstance().addProgress(uid, name,
                    achievementId, reachedProgress, listener);
        } else if (mode == UpdateMode.UPDATE_SET) {
            AchievementManager.getInstance().setProgress(uid, name,
                    achievementId, reachedProgress, listener);
        } else if (mode == UpdateMode.UPDATE_MAX) {
            AchievementManager.getInstance().maxProgress(uid, name,
                    achievementId, reachedProgress, listener);
        }
    }

    /**
     * Get information about the achievements of the game.
     *
     * @param listener The result callback
     */
    public static void getGameAchievement(@NonNull OpeDataListener<List<AchievementDetail>> listener) {
        AchievementManager.getInstance().queryGameAchievements(new ChainedMap<String, Object>(), listener);
    }
}
