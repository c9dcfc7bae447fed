/*
 * Shows a user center sub-page under a navigation bar whose title is entryUrl3, with a back button
 * and a tool button that closes to the game. When entryUrl3 equals the information-center string,
 * the container renders in software and no URL interceptors are installed. Otherwise, if the game
 * box router is available, links to game box pages that end in a positive numeric id open that
 * game's detail through GameBoxLauncher. dismiss destroys the inner native WebView after the
 * dialog closes.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.UrlInterceptor;
import cn.m4399.operate.support.app.NavigationBar;

/**
 * 用户中心html5
 */

public class UserCenterHtmlDialog extends BaseHtmlCloseDialog {
    private final String entryUrl3;

    public UserCenterHtmlDialog(@NonNull Activity context, String entryUrl3, String tempName) {
        super(context, false, tempName, 0);
        this.entryUrl3 = entryUrl3;
    }

    @Override
    protected void initViews() {
        super.initViews();

        View container = findViewById(ResHelper.getViewId("m4399_ope_id_ll_container"));
        // Only the information-center page gets a software layer for its container.
        if (entryUrl3.equals(ResHelper.getString(ResHelper.getStringId("m4399_ope_uc_information_center")))) {
            container.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // 添加自定义布局
        new NavigationBar(container)
                .setTitle(entryUrl3)
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Routes the navigation back button through the dialog's own back
                        // handling.
                        UserCenterHtmlDialog.this.onBackPressed();
                    }
                })
                .addTool(ResHelper.getLayoutId("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeToGame();
                    }
                });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Looked up after super.dismiss, and destroyed only when the view is found.
        WebView nativeWebView = (WebView) webView.findViewById(ResHelper.getViewId("m4399_native_webview"));
        if (nativeWebView != null) {
            nativeWebView.destroy();
        }
    }

    @Override
    protected UrlInterceptor[] createJsBridges() {
        // 过滤掉个人资料
        if (entryUrl3.equals(ResHelper.getString(ResHelper.getStringId("m4399_ope_uc_information_center")))) {
            // The information-center page gets no interceptors at all.
            return null;
        }

        // With the router action unavailable, no interceptors are installed.
        if (!GameBoxLauncher.isGameBoxInstalled("com.m4399.gamecenter.action.ROUTER")) {
            // For gamebox not installed
            return null;
        }

        return new UrlInterceptor[]{new UrlInterceptor() {
            @Override
            public boolean test(String url) {
                // Checked for each URL, so uninstalling the game center later stops interception.
                if (!PackageChecker.isGameCenterInstalled()) {
                    return false;
                }

                // Launch for gamebox specific detail
                if (TextUtils.indexOf(url, "http://gamebox.example/mobile") != -1) {

                    // The last path segment with ".html" removed is the id; e.g.
                    // ".../mobile/123.html" gives 123 and passes, "0.html" fails the
                    // greater-than-zero check.
                    String gameId = Uri.parse(url).getLastPathSegment().replace(".html", "");
                    try {
                        // Digits too large for an int make parseInt throw, which is treated as no
                        // match.
                        return TextUtils.isDigitsOnly(gameId) && Integer.parseInt(gameId) > 0;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }

                return false;
            }

            @Override
            public boolean handleUrl(WebView view, String url) {
                // Parsed again here, so this relies on test having accepted the same URL.
                String gameId = Uri.parse(url).getLastPathSegment().replace(".html", "");
                new GameBoxLauncher().withTraceText(ResHelper.getStringId("m4399_ope_game_box_from_index"))
                        .toGameDetail(Integer.parseInt(gameId))
                        .openOnUi(getOwnerActivity());
                return false;
            }
        }};
    }
}
