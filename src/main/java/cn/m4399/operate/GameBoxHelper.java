/*
 * Lazily created singleton that opens the game box on its forum page only when the cached SDK
 * settings enable it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.provider.SdkFacade;

public class GameBoxHelper {

    private GameBoxHelper() {
    }

    @NonNull
    public static GameBoxHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public boolean isGameBoxEnabled() {
        return SdkFacade.getInstance().getCachedData().settings.gameBoxEnabled;
    }

    public void showGameBox(@NonNull Activity activity) {
        // When the box is disabled, returns without showing anything.
        if (!isGameBoxEnabled()) {
            return;
        }

        new GameBoxLauncher().withTraceText(ResHelper.getStringId("m4399_ope_game_box_from_ea"))
                .toGameForum()
                .openOnUi(activity);
    }

    /**
     * INSTANCE is created when getInstance first touches this holder class, and class
     * initialization makes that happen only once.
     */
    static class InstanceHolder {
        private static final GameBoxHelper INSTANCE = new GameBoxHelper();
    }
}
