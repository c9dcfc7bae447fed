package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UrlInterceptor;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlFragment;

public class HtmlOrientation extends HtmlFullScreenFragment {

    private static boolean landscape;

    /**
     * 通过 url 后面的参数来切换屏幕方向， landscapeKey=landscape 时，横屏，其他则竖屏
     */
    public static void showWithParam(Activity activity, CharSequence title, String url, String landscapeKey) {
        // Detected only when preceded by "&"; e.g. key "screen" with "p?a=1&screen=landscape"
        // gives true and, after the replace, "p?a=1", while "p?screen=landscape" gives false.
        landscape = url.contains(landscapeParam(landscapeKey));

        // Remove landscape param.
        url = url.replace(landscapeParam(landscapeKey), "");
        // Precondition: title must be a String or null, since the cast throws ClassCastException
        // for other CharSequence types.
        launch(activity, (String) title, url);
    }

    @NonNull
    private static String landscapeParam(@NonNull String landscapeKey) {
        return "&" + landscapeKey + "=landscape";
    }

    /**
     * 通过 follow_game 的方式来判断打开的 html 页面方向
     */
    public static void showByOrientation(Activity activity, String title, String url, String orientation) {
        if ("follow_game".equals(orientation)) {
            // Matches the game's own orientation, so launch() then always picks the dialog path.
            landscape = !OperateCenter.getInstance().getConfig().isPortrait();
        } else {
            // Any other value, including null, means portrait.
            landscape = "horizontal".equals(orientation);
        }
        launch(activity, title, url);
    }

    private static void launch(Activity activity, String title, String url) {
        boolean portraitGame = OperateCenter.getInstance().getConfig().isPortrait();
        // Dialog when page and game orientation agree; otherwise the rotating fragment. E.g. a
        // portrait game with landscape true takes the fragment path.
        if (portraitGame && !landscape || !portraitGame && landscape) {
            new HtmlFullScreenDialog(activity, url, new AbsDialog.DialogParams().title(title)).show();
        } else {
            HtmlFragment.newBuilder()
                    .setFragmentClass(HtmlOrientation.class)
                    .setEntryUrl(url)
                    .setTitle(title)
                    .startIn(activity, OperateActivity.class);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Reads the static flag set by the entry point before launch().
        if (landscape) {
            // 打开横屏
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // 打开竖屏
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected UrlInterceptor[] createJsBridges() {
        return new UrlInterceptor[] {
                new UrlInterceptor() {
                    @Override
                    public boolean test(String url) {
                        return url.startsWith("m4399://");
                    }

                    @Override
                    public boolean handleUrl(WebView view, String url) {
                        return false;
                    }
                }
        };
    }

    @Override
    public void onDestroy() {
        // 恢复游戏横竖屏
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());

        // The game's orientation is put back before super.onDestroy() tears the fragment down.
        super.onDestroy();
    }
}
