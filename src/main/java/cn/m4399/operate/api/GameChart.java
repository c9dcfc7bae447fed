package cn.m4399.operate.api;

import android.support.annotation.NonNull;

import cn.m4399.operate.EncryptedRequestBuilder;
import cn.m4399.operate.GameChartManager;
import cn.m4399.operate.PtUserFactory;

import java.util.List;

/**
 * Basic API for GameChart.
 * Before using others, must call {@link GameChart#init(String)}
 */
public class GameChart {

    public static void init(String gameKey) {
        EncryptedRequestBuilder.INSTANCE.init(gameKey);
    }

    /**
     * Get charts information of your game.
     *
     * @param listener The callback when finished
     *                 查询成功之后返回对应游戏的所有排行榜列表
     */
    public static void getGameChart(final OpeDataListener<List<ChartDescriptor>> listener) {
        GameChartManager.getInstance().queryCharts(listener);
    }

    /**
     * Get a range of items of a chart.
     *
     * @param gameChartId The {@link String} arguments. Your gamechart id.
     * @param side        The {@link Integer} arguments.
     * @param begin       The {@link Integer} arguments. starting rank.
     *                    起始名次
     * @param count       The {@link Integer} arguments. Counts to fetch.
     *                    查询几条记录
     * @param listener    The callback when finished
     *                    查询成功之后回调
     */
    public static void getChartByRange(String gameChartId,
                                       int side, int begin, int count,
                                       final OpeDataListener<List<ChartItem>> listener) {
        GameChartManager.getInstance().queryByRange(gameChartId, side, begin, count, listener);
    }

    /**
     * Get a list of chart items around a player.
     *
     * @param gameChartId   The {@link String} arguments. Your gamechart id.
     * @param side          The {@link Integer} arguments.
     * @param playerId      The {@link String} arguments. Player Id.
     * @param surroundSteps The {@link Integer} arguments.
     * @param incSelf       The {@link Integer} arguments.
     * @param listener      The callback when finished
     *                      查询成功之后回调
     */
    public static void getChartAroundRole(String gameChartId, int side, String playerId,
                                          int surroundSteps, int incSelf,
                                          final OpeDataListener<List<ChartItem>> listener) {
        GameChartManager.getInstance().queryAroundRole(gameChartId, side, playerId, surroundSteps, incSelf, listener);
    }

    /**
     * Update Score to a selected chart by playerId
     *
     * @param gameChartId  The {@link String} arguments. Your gamechart id.
     * @param side         The {@link Integer} arguments.
     * @param playerId     player id
     * @param playerName   The {@link String} arguments. Player name
     * @param playerAvatar The {@link String} arguments. Player avatar
     * @param score        the score to update.
     * @param listener     result callback
     *                     查询成功之后回调
     */
    public static void updateByRole(String gameChartId, int side,
                                    String playerId, String playerName, String playerAvatar, float score,
                                    final OpeDataListener<Boolean> listener) {
        GameChartManager.getInstance().updateScore(gameChartId, side, playerId, playerName, playerAvatar, score, listener);
    }

    /**
     * Get the user basic information.
     * 获取用户基础信息
     *
     * @return The player
     */
    @NonNull
    public static PtUser getPtUser() {
        return PtUserFactory.currentPtUser();
    }
}
