package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.SdkFacade;

/**
 * The exclusive facade's gift panel: this game's gifts in the game box.
 */
public class GiftManager {

    private GiftManager() {
    }

    @NonNull
    public static GiftManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The game box is on and the config names this game's gifts.
     */
    public boolean isGiftEnabled() {
        return GameBoxHelper.getInstance().isGameBoxEnabled() && hasGifts();
    }

    public boolean hasGifts() {
        return !TextUtils.isEmpty(SdkFacade.getInstance().getCachedData().gameBox.giftId);
    }

    public void openGift(@NonNull Activity activity, @NonNull String mediaId) {
        if (isGiftEnabled()) {
            new GameBoxLauncher().withTraceText(ResHelper.getStringId("m4399_ope_game_box_from_ea"))
                    .toGift(SdkFacade.getInstance().getCachedData().gameBox.giftId)
                    .openOnUi(activity);
        }
    }

    /**
     * Opens the gifts on the SDK's current screen; the listener hears whether they could open.
     */
    public void exchangeGiftCode(@NonNull String ext1, @NonNull String ext2, @Nullable OpeResultListener listener) {
        boolean enabled = isGiftEnabled();
        if (enabled) {
            openGift(SdkFacade.getInstance().getActivity(), ext1);
        }
        if (listener != null) {
            listener.onResult(enabled ? OperateCode.SUCCESS : OperateCode.FAILED, "");
        }
    }

    static class InstanceHolder {
        private static final GiftManager INSTANCE = new GiftManager();
    }
}
