package cn.m4399.operate;

import cn.m4399.operate.api.AchievementDetail;

import org.json.JSONObject;

/**
 * The reply to a progress report: a one-entry list, whose personal and rarity parts are taken.
 */
public class AchievementResult extends AchievementParser {
    public AchievementDetail.PersonalAchieve personalAchieve;
    public AchievementDetail.RarityStatistics rarityStatistics;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        if (!achievements.isEmpty()) {
            personalAchieve = achievements.get(0).personalAchieve;
            rarityStatistics = achievements.get(0).rarityStatistics;
        }
    }
}
