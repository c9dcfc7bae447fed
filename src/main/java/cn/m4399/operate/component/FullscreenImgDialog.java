/*
 * Shows one image full screen in a WebView and closes on a tap or the back button. buildHtml wraps
 * the image URL in a small black page that centers the image and scales it to the width without
 * exceeding the height. fillContainer loads that page against the given base URL, so a relative
 * image URL resolves against it.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class FullscreenImgDialog extends FullscreenDialog {
    private final String baseUrl;
    private final String imageUrl;

    /**
     * baseUrl may be null; imageUrl becomes the img src.
     */
    public FullscreenImgDialog(@NonNull Context context,
                               @Nullable String baseUrl,
                               @NonNull String imageUrl) {
        super(context);

        this.baseUrl = baseUrl;
        this.imageUrl = imageUrl;
    }

    @NonNull
    private String buildHtml(@NonNull String url) {
        // 转义后再拼入 src 属性，避免破坏页面结构
        final String safeUrl = TextUtils.htmlEncode(String.valueOf(url));
        final String pageFormat = "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>fullscreen img</title>\n" +
                "    <style type=\"text/css\">\n" +
                "        html {\n" +
                "            height: 100%;\n" +
                "        }\n" +
                "\n" +
                "        body {\n" +
                "            height: 100%;\n" +
                "            margin: 0;\n" +
                "            background-color: black;\n" +
                "        }\n" +
                "\n" +
                "        .container {\n" +
                "            height: 100%;\n" +
                "            display: flex;\n" +
                "            align-items: center;\n" +
                "        }\n" +
                "\n" +
                "        .image {\n" +
                "            max-height: 100%;\n" +
                "            width: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                "        <img class=\"image\" src=\"" + safeUrl + "\" />\n" +
                "    </div>\n" +
                "</body>\n" +
                "\n" +
                "</html>";

        return pageFormat;
    }

    @Override
    protected void fillContainer(@NonNull FrameLayout container) {
        // Overrides the base class's non-cancelable setting, so the system back key can also
        // dismiss the dialog.
        setCancelable(true);

        WebView web = new WebView(container.getContext()) {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }

                return true;
            }
        };
        // A null MIME type makes WebView treat the data as text/html; no history URL is set.
        web.loadDataWithBaseURL(baseUrl, buildHtml(imageUrl), null, null, null);
        container.addView(web);
    }

    @Override
    protected void onBackClick() {
        dismiss();
    }
}
