/*
 * Shows a web page in a full-width, cancelable dialog owned by the given activity, reusing the
 * HTML fragment layout and applying cutout handling once the views exist. Its single URL
 * interceptor matches links with the custom scheme but handles none of them.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.UrlInterceptor;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

public class HtmlFullScreenDialog extends HtmlDialog {
    public HtmlFullScreenDialog(@NonNull Activity activity, String url, AbsDialog.DialogParams params) {
        // Theme id 0 is passed on, but the other constructor sets a fixed theme through params
        // anyway.
        this(activity, url, 0, params);
    }

    public HtmlFullScreenDialog(@NonNull Activity activity, String url, int themeResId,
                                AbsDialog.DialogParams params) {
        // A fixed theme, layout, width and cancelable flag are written into the caller's params
        // before the parent constructor receives them.
        super(activity, url, themeResId, params
                .theme(16973834)
                .layout(ResHelper.getLayoutId("m4399_ope_support_fragment_html"))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .cancelable(true)
        );
        setOwnerActivity(activity);
    }


    @Override
    protected void initViews() {
        super.initViews();
        NotchCompat.applyToDialog(this);
    }

    @Override
    protected UrlInterceptor[] createJsBridges() {
        UrlInterceptor defaultInterceptor = new UrlInterceptor() {
            @Override
            public boolean test(String url) {
                // accept the m4399 custom scheme
                return url.startsWith("m4399://");
            }

            @Override
            public boolean handleUrl(WebView view, String url) {
                // Every URL accepted by test gets false here; no handling happens in this class.
                return false;
            }
        };
        return new UrlInterceptor[]{defaultInterceptor};
    }
}
