/*
 * Runs the achievement calls for the current account's role. These are an init request per role, a
 * cached list of that role's achievements, and progress updates that patch entries in that list.
 * Requests sent from this class carry rawData plus gamekey, cert_hash, version, uid and state,
 * encrypted by EncryptedRequestBuilder and posted with HttpRequestBuilder. init must succeed
 * first: it stores the role's key in lastAccountKey, and the list and progress calls refuse any
 * role whose buildKey differs, answering code 3. A successful init also stamps initTime, so the
 * list counts as stale until fetchList stamps a newer fetchTime.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.HttpResponse;

import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成就
 * 包括初始化、成就列表、个人成就详情等
 */
public class AchievementManager extends CachedTask<List<AchievementDetail>> {

    /**
     * Key from buildKey of the role whose init last succeeded; isSameAccount compares each
     * request's key to it, so only one role is served at a time.
     */
    String lastAccountKey = "";
    /**
     * Set when init succeeds; isStale treats any list fetched before this moment as stale.
     */
    long initTime;
    long fetchTime;
    /**
     * Last parsed list response; its achievements list is what list listeners receive, and
     * fetchPersonalDetail writes fresh progress into those same entries.
     */
    AchievementParser achievementList;

    public AchievementManager() {
        // Hands 30 * 1000 to CachedTask; this class adds its own staleness rule on top in isStale.
        super(30 * 1000);
    }

    private static final String URL_INIT = "https://archive.gameapi.example/achievement/init";
    private static final String URL_ADD = "https://archive.gameapi.example/achievement/add";
    private static final String URL_SET = "https://archive.gameapi.example/achievement/set";
    private static final String URL_MAX = "https://archive.gameapi.example/achievement/max";
    private static final String URL_GAME_LIST = "https://archive.gameapi.example/achievement/list-game";
    /**
     * One shared instance, so the account key, timestamps and cached list are a single state for
     * the whole process.
     */
    private static final AchievementManager instance = new AchievementManager();

    /**
     * A separate task for the game-wide list, kept apart from this class's per-role cache.
     */
    private final AchievementListTask gameAchievements = new AchievementListTask();

    public static AchievementManager getInstance() {
        return instance;
    }

    /**
     * The params the calls below take: the request fields as rawData, and the url to post to.
     */
    private static ChainedMap<String, Object> params(String url, ChainedMap<String, Object> rawData) {
        return new ChainedMap<String, Object>().chain("rawData", new JSONObject(rawData)).chain("post_url", url);
    }

    /**
     * Only role_id and role_name go in, so buildKey's server_id part is empty for requests built
     * here: role "r1" with uid "u9" gives key "r1u9".
     */
    private static ChainedMap<String, Object> role(String uid, String name) {
        return new ChainedMap<String, Object>().chain("role_id", uid).chain("role_name", name);
    }

    /**
     * Before Achievement.init there is no cipher to encrypt with: code 3, as an encryption error.
     */
    private static boolean notReady(OpeDataListener<?> listener) {
        // When not ready, the listener is answered at once on the caller's thread and the caller
        // must skip its request.
        if (EncryptedRequestBuilder.INSTANCE.isReady()) {
            return false;
        }
        listener.onFinished(3, ResHelper.getString(ResHelper.getStringId("m4399_ope_game_service_error_decode")), null);
        return true;
    }

    public void initRole(String uid, String name, OpeDataListener<Void> listener) {
        // No request is made when encryption is not ready; notReady has already answered the
        // listener.
        if (!notReady(listener)) init(params(URL_INIT, role(uid, name)), listener);
    }

    public boolean isRoleInit(String uid, String name) {
        // Sends nothing: true only when this role and the current uid build the key stored by the
        // last successful init.
        return isSameAccount(buildKey(params(URL_INIT, role(uid, name))));
    }

    /**
     * The cache serves only the account that last finished init; any other gets fetchList's refusal.
     */
    public void getAchievementList(String uid, String name, OpeDataListener<List<AchievementDetail>> listener) {
        // post_url stays null because fetchList posts to its own fixed address.
        ChainedMap<String, Object> params = params(null, role(uid, name));
        if (isSameAccount(buildKey(params))) {
            query(params, listener);
        } else {
            fetchList(params, listener);
        }
    }

    public void addProgress(String uid, String name, String achievementId, int step, OpeDataListener<Void> listener) {
        // The add, set and max calls share one path and differ only in the address; each needs a
        // prior successful init of the same role, else code 3.
        fetchPersonalDetail(params(URL_ADD, role(uid, name).chain("achievement_id", achievementId).chain("step", step)), listener);
    }

    public void setProgress(String uid, String name, String achievementId, int step, OpeDataListener<Void> listener) {
        fetchPersonalDetail(params(URL_SET, role(uid, name).chain("achievement_id", achievementId).chain("step", step)), listener);
    }

    public void maxProgress(String uid, String name, String achievementId, int step, OpeDataListener<Void> listener) {
        fetchPersonalDetail(params(URL_MAX, role(uid, name).chain("achievement_id", achievementId).chain("step", step)), listener);
    }

    public void queryGameAchievements(ChainedMap<String, Object> params, OpeDataListener<List<AchievementDetail>> listener) {
        // The caller's params get an empty rawData and the game-list address, then go to the
        // separate gameAchievements task, gated on encryption like initRole.
        if (!notReady(listener)) gameAchievements.query(params.chain("rawData", new JSONObject()).chain("post_url", URL_GAME_LIST), listener);
    }

    /**
     * 初始化之后尚未重新拉取过列表时，缓存视为过期
     */
    @Override
    protected boolean isStale() {
        // Example: init at 5000 and the last list at 4000 give 4000 < 5000, so stale whatever
        // CachedTask decides; once a fetch lands at 6000, only CachedTask's rule decides.
        if (fetchTime < initTime) {
            return true;
        }

        return super.isStale();
    }

    @Override
    protected void fetchList(ChainedMap<String, Object> params,
            final ResultCallback5<List<AchievementDetail>> callback) {
        // Refuses roles other than the initialised one before any network work.
        if (!isSameAccount(buildKey(params))) {
            callback.onFinished(3, ResHelper.getString(
                    ResHelper.getStringId("m4399_ope_achievement_error_not_init")), null);
            return;
        }

        try {
            // The address is fixed and post_url is ignored here; buildRequestParams and
            // buildParams may throw synchronously, which the catches below turn into code 3.
            HttpRequestBuilder.post().setUrl("https://archive.gameapi.example/achievement/list")
                    .addBodyParams(
                            EncryptedRequestBuilder.INSTANCE.buildParams(
                                    buildRequestParams(params).toString()))
                    .executeAsync(AchievementParser.class,
                            new ResultCallback4<AchievementParser>() {
                                @Override
                                public void onResult(AlResult<AchievementParser> result) {
                                    // Stamped before the success check, so even a failed response
                                    // counts as a fetch made after init, and achievementList takes
                                    // whatever data it carries.
                                    fetchTime = System.currentTimeMillis();
                                    achievementList = result.data();
                                    if (result.success()) {
                                        // A successful code of 200 becomes 0 and any other is
                                        // passed through; stats event 151 is reported after the
                                        // listener returns.
                                        callback.onFinished(result.code() == 200
                                                ? 0
                                                : result.code(), result.message(), achievementList.achievements);

                                        StatsReporter.report(151);
                                    } else {
                                        callback.onFinished(result.code(), result.message(), null);
                                    }
                                }
                            });
        } catch (GeneralSecurityException e) {
            // Encryption and JSON failures both end as code 3 with the decode error text, before
            // any request is sent.
            callback.onFinished(3, ResHelper.getString(
                    ResHelper.getStringId("m4399_ope_game_service_error_decode")), null);
        } catch (JSONException e) {
            callback.onFinished(3, ResHelper.getString(
                    ResHelper.getStringId("m4399_ope_game_service_error_decode")), null);
        }
    }

    /**
     * 是否同一个账号
     */
    public boolean isSameAccount(String putKey) {
        // An empty key, as buildKey returns on JSONException, is replaced by "00" plus the current
        // uid: uid "123" compares as "00123".
        if (TextUtils.isEmpty(putKey)) {
            putKey = "00" + OperateCenter.getInstance().getCurrentAccount().getUid();
        }
        return lastAccountKey.equals(putKey);
    }

    public void init(final ChainedMap<String, Object> params,
            final ResultCallback5<Void> callback) {
        // Already initialised for this role: success is answered at once, so repeated init calls
        // for the same role send nothing.
        if (isSameAccount(buildKey(params))) {
            callback.onFinished(0, ResHelper.getString(
                    ResHelper.getStringId("m4399_ope_achievement_success_init")), null);
            return;
        }

        // Captured now so the success branch can report the request fields with stats event 148.
        final JSONObject splReport = params.optJSONObject("rawData"); // To report
        try {
            // post_url falls back to an empty address when absent; initRole always supplies it.
            HttpRequestBuilder.post()
                    .setUrl(params.optString("post_url", ""))
                    .addBodyParams(EncryptedRequestBuilder.INSTANCE
                            .buildParams(buildRequestParams(params).toString()))
                    .executeAsyncResponse(new ResultCallback4<HttpResponse>() {
                        @Override
                        public void onResult(AlResult<HttpResponse> result) {
                            if (result.success()) {
                                // Set on any successful response, before the code is looked at, so
                                // a success carrying a code other than 200 still counts as
                                // initialised.
                                lastAccountKey = buildKey(params);
                                // Makes isStale true until the next list fetch completes.
                                initTime = System.currentTimeMillis();

                                JSONObject json = result.data().getBodyJson();
                                // Event 148 is skipped only when the body's code is 126; a missing
                                // code reads as 0 and is reported.
                                if (json.optInt("code") != 126) {
                                    StatsReporter.reportEvent(148, splReport.toString());
                                }
                                callback.onFinished(result.code() == 200
                                        ? 0
                                        : result.code(), result.message(), null);
                            } else {
                                callback.onFinished(result.code(), result.message(), null);
                            }
                        }
                    });
        } catch (GeneralSecurityException e) {
            callback.onFinished(3, ResHelper.getString(
                    ResHelper.getStringId("m4399_ope_game_service_error_decode")), null);
        } catch (JSONException e) {
            callback.onFinished(3, ResHelper.getString(
                    ResHelper.getStringId("m4399_ope_game_service_error_decode")), null);
        }
    }

    /**
     * 获取游戏个人成就详情
     */
    public void fetchPersonalDetail(ChainedMap<String, Object> params,
            final ResultCallback5<Void> callback) {
        // Same gate as fetchList: progress calls need the role's init first.
        if (!isSameAccount(buildKey(params))) {
            callback.onFinished(3, ResHelper.getString(
                    ResHelper.getStringId("m4399_ope_achievement_error_not_init")), null);
            return;
        }

        JSONObject splReport = params.optJSONObject("rawData"); // To report
        // Picks which cached entry gets patched once the server answers.
        final String achieveId = splReport.optString("achievement_id");
        try {
            HttpRequestBuilder.post()
                    .setUrl((String) params.get("post_url"))
                    .addBodyParams(EncryptedRequestBuilder.INSTANCE
                            .buildParams(buildRequestParams(params).toString()))
                    .executeAsync(AchievementResult.class,
                            new ResultCallback4<AchievementResult>() {
                                @Override
                                public void onResult(AlResult<AchievementResult> result) {
                                    if (result.success()) {
                                        AchievementResult achievement = result.data();
                                        // Stats 149 and 150 and the patch need both a cached list
                                        // and a complete result; without them the listener still
                                        // hears success below.
                                        if (achievementList != null
                                                && achievementList.achievements != null
                                                && achievement != null
                                                && achievement.personalAchieve != null
                                                && achievement.rarityStatistics != null) {
                                            StatsReporter.reportEvent(149, splReport.toString());
                                            // 已达成的成就另行统计
                                            if (!TextUtils.isEmpty(achievement.personalAchieve.achieveTime)
                                                    && !"0".equals(
                                                            achievement.personalAchieve.achieveTime)) {
                                                StatsReporter.reportEvent(150, splReport.toString());
                                            }

                                            // Linear scan; only the first entry whose id equals
                                            // achieveId is updated, and nothing is added when none
                                            // matches.
                                            for (int i = 0; i < achievementList.achievements
                                                    .size(); i++) {
                                                AchievementDetail detail = achievementList.achievements
                                                        .get(i);
                                                if (detail.id.equals(achieveId)) {
                                                    detail.personalAchieve = achievement.personalAchieve;
                                                    detail.rarityStatistics = achievement.rarityStatistics;
                                                    break;
                                                }
                                            }
                                        }
                                        // Reached whether or not the cached list was patched.
                                        callback.onFinished(result.code() == 200
                                                ? 0
                                                : result.code(), result.message(), null);
                                    } else {
                                        callback.onFinished(result.code(), result.message(), null);
                                    }
                                }
                            });
        } catch (GeneralSecurityException e) {
            callback.onFinished(3, ResHelper.getString(
                    ResHelper.getStringId("m4399_ope_game_service_error_decode")), null);
        } catch (JSONException e) {
            callback.onFinished(3, ResHelper.getString(
                    ResHelper.getStringId("m4399_ope_game_service_error_decode")), null);
        }
    }

    public String buildKey(ChainedMap<String, Object> params) {
        try {
            JSONObject reqParams = buildRequestParams(params);
            // Parts are joined with no separator: server_id "s1", role_id "r1" and uid "u9" give
            // "s1r1u9".
            return reqParams.optString("server_id")
                    + reqParams.optString("role_id") + reqParams.optString("uid");
        } catch (JSONException e) {
            return "";
        }
    }

    public JSONObject buildRequestParams(ChainedMap<String, Object> params) throws JSONException {
        // rawData must be set before this runs; callers in this class set it through params or
        // queryGameAchievements.
        JSONObject request = params.optJSONObject("rawData");
        // Account fields are read from OperateCenter at call time, so a request built after an
        // account switch carries the new uid and state.
        return request.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", AppUtils.getSignatureHash())
                .put("version", AppUtils.getVersionName())
                .put("uid", OperateCenter.getInstance().getCurrentAccount().getUid())
                .put("state", OperateCenter.getInstance().getCurrentAccount().getState());
    }
}
