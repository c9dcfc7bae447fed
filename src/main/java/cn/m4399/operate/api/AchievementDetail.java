package cn.m4399.operate.api;

import java.io.Serializable;

public class AchievementDetail implements Serializable {

    public String id;

    /**
     * The title of achievement.
     * 成就名称
     */
    public String name;

    /**
     * Is the achievement a hidden achievement?
     * 成就是否为隐藏成就
     */
    public boolean isHide;

    public int totalStepCounted;

    /**
     * The player's personal achievement information:
     * Achievement time(String)
     * Achievement progress(String)
     * 用户自身的获得信息{
     *     达成时间,
     *     达成进度
     * }
     */
    public PersonalAchieve personalAchieve;

    /**
     * The rarity of achievement(int,int) :
     * [countCompleted, countAll]
     * 稀有度统计{
     *     该成就的完成人数,
     *     该成就的初始化人数
     * }
     */
    public RarityStatistics rarityStatistics;

    public static class PersonalAchieve implements Serializable {

        public String achieveTime;

        public String currentSteps;
    }

    public static class RarityStatistics implements Serializable {

        /**
         * 完成该成就的用户数量
         */
        public int countCompleted;

        /**
         * 初始化该成就的用户数量
         */
        public int countAll;
    }
}
