/*
 * Shows a video full screen in a dialog by loading a generated HTML page, holding one autoplaying
 * video element, into a WebView placed in the dialog's container. The WebView is built in
 * fillContainer and is destroyed and cleared in onStop. pause and resume forward to the WebView
 * only while it exists, so after the dialog has stopped they do nothing.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class FullscreenVideoDialog extends FullscreenDialog {
    /**
     * Given at construction and only read when fillContainer builds the page.
     */
    private final String videoUrl;
    public WebView webView;

    public FullscreenVideoDialog(@NonNull Context context, @NonNull String videoUrl) {
        super(context);
        this.videoUrl = videoUrl;
    }

    /**
     * Builds a self-contained page with a black, full-height body and a flex container that
     * centres the video vertically. The video is scaled to full width with object-fit contain, so
     * it is letterboxed rather than cropped. The URL is HTML-escaped before it goes into the src
     * attribute, so quotes or ampersands in it cannot end the attribute early.
     */
    @NonNull
    private String buildHtml(@NonNull final String videoUrl) {

        return "<!DOCTYPE html>" + "\n" +
                "<html lang=\"en\">" + "\n" +
                "<head>" + "\n" +
                "    <meta charset=\"UTF-8\">" + "\n" +
                "    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">" + "\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" + "\n" +
                "    <title>fullscreen video</title>" + "\n" +
                "    <style type=\"text/css\">" + "\n" +
                "        html {\n" +
                "            height: 100%;\n" +
                "        }" + "\n" +
                "\n" +
                "        body {\n" +
                "            height: 100%;\n" +
                "            margin: 0;\n" +
                "            background-color: black;\n" +
                "        }" + "\n" +
                "\n" +
                "        .container {\n" +
                "            height: 100%;\n" +
                "            display: flex;\n" +
                "            align-items: center;\n" +
                "        }" + "\n" +
                "\n" +
                "        .video {\n" +
                "            max-height: 100%;\n" +
                "            width: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }" + "\n" +
                "    </style>" + "\n" +
                "</head>" + "\n" +
                "\n" +
                "<body>" + "\n" +
                "    <div class=\"container\">" + "\n" +
                "        <video class=\"video\" controls autoplay src=\"" + TextUtils.htmlEncode(videoUrl) + "\"></video>" + "\n" +
                "    </div>" + "\n" +
                "</body>" + "\n" +
                "\n" +
                "</html>";
    }

    @Override
    protected void fillContainer(@NonNull FrameLayout container) {
        setCancelable(true);
        webView = new WebView(container.getContext());
        WebSettings settings = webView.getSettings();
        // setMediaPlaybackRequiresUserGesture exists from API 17. While it stays on, the autoplay
        // attribute would not start playback without a tap.
        if (Build.VERSION.SDK_INT >= 17) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        // With a null mime type the string is loaded as text/html. With a null base URL the page
        // gets no origin of its own.
        webView.loadDataWithBaseURL(null, buildHtml(videoUrl), null, null, null);
        container.addView(webView);
    }

    @Override
    protected void onBackClick() {
        dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check turns a repeated onStop into a no-op, because the field is cleared right
        // after destroy.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    public void pause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void resume() {
        if (webView != null) {
            webView.onResume();
        }
    }
}
