/*
 * Turns a JSON response into a list of AchievementDetail objects, read from the "list" array. A
 * response counts as successful only when the code is 200. Each array entry fills id, hidden flag,
 * target steps, name and rarity counts. When the entry has a user_achievement object, it also
 * fills the user's completion time and current step. An entry that cannot be read is skipped, and
 * the remaining entries are still parsed.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.AchievementDetail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementParser implements ResponseParser {
    public List<AchievementDetail> achievements = new ArrayList<>();

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // The JSON body is not consulted; only the status code decides success.
        return code == 200;
    }

    @Override
    public void parse(JSONObject json) {
        JSONArray achievementsJson = json.optJSONArray("list");

        if (achievementsJson != null) {
            // Each parse with a "list" array replaces the previous results; without the array, the
            // earlier list is kept.
            achievements = new ArrayList<>();
            for (int i = 0; i < achievementsJson.length(); i++) {
                AchievementDetail ad = new AchievementDetail();
                try {
                    JSONObject achievementJson = (JSONObject) achievementsJson.get(i);

                    if (achievementJson != null) {
                        ad.id = achievementJson.optString("achievement_id");
                        // Any nonzero is_hide, such as 1 or 2, marks the achievement hidden; a
                        // missing key reads as 0, so the achievement is shown.
                        ad.isHide = (achievementJson.optInt("is_hide") != 0);
                        ad.totalStepCounted = achievementJson.optInt("target_step");

                        // Rarity statistics
                        JSONObject rarityJson = achievementJson.optJSONObject("achievement_rarity");
                        // The rarity object is always created, so counts read 0 rather than null
                        // when achievement_rarity is missing.
                        ad.rarityStatistics = new AchievementDetail.RarityStatistics();
                        if (rarityJson != null) {
                            ad.rarityStatistics.countCompleted = rarityJson.optInt("count_completed");
                            ad.rarityStatistics.countAll = rarityJson.optInt("count_all");
                        }
                        ad.name = achievementJson.optString("achievement_name");

                        // Personal achievement
                        JSONObject userJson =
                                achievementJson.optJSONObject("user_achievement");

                        // When user_achievement is absent, personalAchieve stays null, so callers
                        // must check it.
                        if (userJson != null) {
                            long achieveTimeIn = userJson.optLong("complete_time");
                            String achieveTime = "0";
                            // complete_time is in seconds and is multiplied by 1000 for Date; for
                            // example 90 becomes 90000 ms. A value of 0 keeps the literal "0"
                            // instead of a formatted time.
                            if (achieveTimeIn != 0) {
                                Date currentTime = new Date(achieveTimeIn * 1000L);
                                SimpleDateFormat dateFormat =
                                        new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
                                achieveTime = dateFormat.format(currentTime);
                            }
                            int currentStep = userJson.optInt("step");

                            ad.personalAchieve = new AchievementDetail.PersonalAchieve();
                            ad.personalAchieve.achieveTime = achieveTime;
                            ad.personalAchieve.currentSteps = String.valueOf(currentStep);
                        }

                        // An entry is added only after all its fields are set, so a JSONException
                        // from get(i) leaves nothing half-filled in the list.
                        achievements.add(ad);
                    }

                } catch (JSONException ignored) {
                }
            }
        }
    }
}
