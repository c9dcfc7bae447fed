/*
 * A singleton that checks the shared EncryptedRequestBuilder is ready before each GameChart query
 * or score update, then forwards the call to its one RankingApi. Range queries turn begin and
 * count into inclusive bounds. Queries around a role ask for the same number of steps on each
 * side, and may drop the role's own row before the listener sees the list.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.ChartDescriptor;
import cn.m4399.operate.api.ChartItem;
import cn.m4399.operate.api.OpeDataListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The GameChart calls on RankingApi: side is the game server id, a range is begin .. begin +
 * count - 1, and around a role is surroundSteps each way.
 */
public class GameChartManager {
    private static final GameChartManager instance = new GameChartManager();

    private final RankingApi api = new RankingApi();

    public static GameChartManager getInstance() {
        return instance;
    }

    /**
     * Before GameChart.init there is no cipher to encrypt with: code 5, as RankingApi's own encryption errors.
     */
    private static boolean notReady(OpeDataListener<?> listener) {
        if (EncryptedRequestBuilder.INSTANCE.isReady()) {
            return false;
        }
        // The listener is called right away on the caller's thread, and no request is sent.
        // Returning true tells each public method to stop there.
        listener.onFinished(5, ResHelper.getString(ResHelper.getStringId("m4399_ope_game_service_error_decode")), null);
        return true;
    }

    public void queryCharts(OpeDataListener<List<ChartDescriptor>> listener) {
        if (!notReady(listener)) api.getChartList(listener);
    }

    public void queryByRange(String chartId, int side, int begin, int count,
                             OpeDataListener<List<ChartItem>> listener) {
        // Example: begin 1 and count 10 ask for ranks 1 to 10. Count 1 asks for begin alone.
        if (!notReady(listener)) api.getRangeRanking(chartId, side, begin, begin + count - 1, listener);
    }

    /**
     * incSelf 0 leaves the role's own item out.
     */
    public void queryAroundRole(String chartId, int side, final String roleId, int surroundSteps,
                                final int incSelf, final OpeDataListener<List<ChartItem>> listener) {
        if (notReady(listener)) {
            return;
        }
        // surroundSteps is passed for both sides. With 3, for example, the role is asked for with
        // three steps above and three below.
        api.getAroundRanking(chartId, side, roleId, surroundSteps, surroundSteps,
                new OpeDataListener<List<ChartItem>>() {
                    @Override
                    public void onFinished(int status, String msg, List<ChartItem> items) {
                        List<ChartItem> shown = new ArrayList<>();
                        // The list is rebuilt into a new one, while the status and message pass
                        // through unchanged.
                        for (ChartItem item : items) {
                            // With incSelf 0, an item is dropped when its roleId equals the
                            // queried roleId. Any other incSelf value keeps every item.
                            if (incSelf != 0 || !item.roleId.equals(roleId)) {
                                shown.add(item);
                            }
                        }
                        listener.onFinished(status, msg, shown);
                    }
                });
    }

    public void updateScore(String chartId, int side, String roleId, String roleName,
                            String roleAvatar, float score, OpeDataListener<Boolean> listener) {
        if (!notReady(listener)) api.updateScore(chartId, side, roleId, roleName, roleAvatar, score, listener);
    }
}
