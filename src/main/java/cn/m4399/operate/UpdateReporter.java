/*
 * Sends update-related analytics events, each gated on the cached update config's enabled flag.
 * Every public report except reportInsideInstall first sends the general game event. So one
 * reportWap call sends two events when enabled and none when disabled.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkFacade;

public class UpdateReporter {

    static final int TYPE_ACTION = 0;
    static final int TYPE_LABEL = 1;
    static final int TYPE_WAP_URL_NULL = 2;

    private static boolean isEnabled() {
        return SdkFacade.getInstance().getCachedData().updateConfig.enabled;
    }

    public static void reportYxhUpdate(int type) {
        reportGame();

        if (!isEnabled()) {
            return;
        }
        // A type outside the three constants sends only the game event.
        switch (type) {
            case TYPE_ACTION:
                Analytics.report("dujia-update-yxh-action");
                break;
            case TYPE_LABEL:
                Analytics.report("dujia-update-yxh-label");
                break;
            case TYPE_WAP_URL_NULL:
                Analytics.report("dujia-update-yxh-wap_url_null");
                break;
        }
    }

    public static void reportWap() {
        reportGame();

        if (!isEnabled()) {
            return;
        }
        Analytics.report("dujia-update-wap");
    }

    public static void reportInsideDownload() {
        reportGame();

        if (!isEnabled()) {
            return;
        }
        Analytics.report("dujia-update-inside-download");
    }

    public static void reportInsideInstall() {
        if (!isEnabled()) {
            return;
        }
        Analytics.report("dujia-update-inside-install");
    }

    private static void reportGame() {
        if (!isEnabled()) {
            return;
        }
        Analytics.report("dujia-update-game");
    }
}
