/*
 * Wraps a WebView inflated from a layout resource together with a progress bar or spinner,
 * configures its settings, and passes every URL given to the load methods through NetworkClient's
 * restoreUrl before loading it. The standard clients are a WebPageClient holding URL interceptors
 * and a ProgressChromeClient driving progress and error-title checks; they are installed at
 * construction, torn down by reset on detach and reinstalled on reattach. The load methods store
 * the entry URL and error callback in package fields that both clients read, so they must run
 * while a WebPageClient is installed. The host forwards onResume and onPause and may add JS
 * interfaces, call page functions or clear browsing data.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.m4399.operate.ApkDownloader;
import cn.m4399.operate.AnimUtils;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.PageErrorCallback;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.UrlInterceptor;
import cn.m4399.operate.support.component.progress.SmoothProgressBar;
import cn.m4399.operate.support.network.NetworkClient;

import java.util.HashMap;
import java.util.Map;

/**
 * AlWebView, 便宜处理页面打开错误以及相关的拦截器,以及上层via【Activity,Framgent】的生命
 * 周期事件。
 */
public class AlWebView extends RelativeLayout {
  public static final int PROGRESS_STYLE_CIRCLE = 1;//加载动画圈
  public static final int PROGRESS_STYLE_BAR = 0;//进度条
  public static final String PROGRESS_STYLE_KEY = "HtmlFragment.kEY_PROGRESS_STYLE";
  public static final String BLANK_URL = "about:blank";

  private WebView webView;
  private WebPageClient webViewClient;
  /**
   * Read by ProgressChromeClient on every progress event, so a change takes effect at the next
   * event.
   */
  private int progressStyle = PROGRESS_STYLE_BAR;
  /**
   * Package-visible so the clients can read them; entryUrl holds the restored form of the last URL
   * given to a load method, and loadUrlAndClearHistory leaves it untouched.
   */
  PageErrorCallback errorCallback;
  ApkDownloader downloader;
  String entryUrl;

  public AlWebView(Context context) {
    super(context);
    initView(context);
  }

  public AlWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  private void initView(Context context) {
    LayoutInflater.from(context)
        .inflate(
            ResHelper.getLayoutId("m4399_ope_support_webview_layout"),
            this);
    initWebView();
  }

  private void initWebView() {
    webView = (WebView) findViewById(ResHelper.getViewId("m4399_native_webview"));
    webView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back is consumed only when the page has history and the network is up; otherwise
        // returning false lets the key reach the hosting screen.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack() && PackageChecker.isNetworkAvailable()) {
              webView.goBack();
              return true;
            }
            return false;
          }
        }
        return false;
      }
    });

    // 其它样式请自行设置
    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

    // 标准配置Client
    setStandardClients();

    initSettings();
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void initSettings() {
    WebSettings settings = webView.getSettings();
    // 基础配置
    settings.setJavaScriptEnabled(true);
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(true);
    settings.setDomStorageEnabled(true);
    settings.setUseWideViewPort(true);
    // No HTTP cache is used, so each load goes to the network.
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setSavePassword(false);
    settings.setSaveFormData(false);
    settings.setAllowFileAccess(true);

    // 兼容https和http混合模式
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    // 开启自动加载图片
    settings.setLoadsImagesAutomatically(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    // 网页中用户代理设置
    appendUserAgent(AppContext.getInstance().getUserAgentSuffix());
  }

  public void onResume() {
    webView.onResume();
  }

  public void onPause() {
    webView.onPause();
  }

  public void loadUrl(String url) {
    // The result of restoreUrl, not the raw argument, becomes entryUrl, which shouldGoBack and the
    // error callback compare against.
    entryUrl = NetworkClient.getClient().restoreUrl(url);
    webView.loadUrl(entryUrl);
  }

  public void loadUrlWithHandlers(String url, PageErrorCallback errorCallback,
      UrlInterceptor... urlInterceptors) {
    this.errorCallback = errorCallback;
    // Interceptors go to the current webViewClient, which is null after reset until
    // setWebViewClient or reattaching to a window supplies one.
    this.webViewClient.setInterceptors(urlInterceptors);

    entryUrl = NetworkClient.getClient().restoreUrl(url);
    // An empty header map is passed, so no extra headers go with the request.
    webView.loadUrl(entryUrl, new HashMap<String, String>());
  }

  public void loadUrlWithHeaders(String url, Map<String, String> headers,
    PageErrorCallback errorCallback, UrlInterceptor... urlInterceptors) {
    entryUrl = NetworkClient.getClient().restoreUrl(url);
    this.errorCallback = errorCallback;
    this.webViewClient.setInterceptors(urlInterceptors);

    webView.loadUrl(entryUrl, headers);
  }

  public void loadUrlWithHeadersAndFlag(String url, Map<String, String> headers,
    boolean ignoreCommonErrors, PageErrorCallback errorCallback, UrlInterceptor... interceptors) {
    entryUrl = NetworkClient.getClient().restoreUrl(url);
    this.errorCallback = errorCallback;
    this.webViewClient.setInterceptors(interceptors);

    // Set after the interceptors and before the load starts, so the client sees the flag for this
    // page.
    webViewClient.ignoreCommonErrors = ignoreCommonErrors;

    webView.loadUrl(entryUrl, headers);
  }

  public void loadUrlAndClearHistory(String url) {
    // Loads url exactly as given: restoreUrl is skipped and entryUrl is not updated.
    webView.loadUrl(url);
    // The clear is posted 1000 ms later rather than run at once, giving the new load time to
    // become the current history entry before older entries are dropped.
    webView.postDelayed(new Runnable() {
      @Override
      public void run() {
        webView.clearHistory();
      }
    }, 1000);
  }

  @NonNull
  public String getUrl() {
    return webView.getUrl();
  }

  public void setDownloader(ApkDownloader downloader) {
    // The same object is the WebView's download listener and the package-visible field.
    webView.setDownloadListener(downloader);
    this.downloader = downloader;
  }

  public void setTransparentBackground() {
    webView.setBackgroundColor(Color.TRANSPARENT);
  }

  /**
   * 允许音视频自动播放 Enables the WebView to play video or audio
   * automatically without a user gesture.
   */
  public void allowMediaAutoPlay() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    }
  }

  @SuppressLint({ "JavascriptInterface", "AddJavascriptInterface" })
  public void addJsInterface(Object object, String name) {
    webView.addJavascriptInterface(object, name);
  }

  /**
   * Invokes window.methodName(...) in the page with the given parameters.
   */
  public void callJsMethod(String methodName, Object... parameters) {
    StringBuilder params = new StringBuilder();
    String loadUrl;
    if (parameters != null && parameters.length > 0) {
      for (Object object : parameters) {
        // null becomes the JS literal undefined, strings are quoted and escaped, and any other
        // object is inserted through its toString, so numbers and booleans appear bare; e.g. ("f",
        // "it's", 3, null) loads javascript:window.f('it\'s',3,undefined);
        if (object == null) {
          object = "undefined";
        } else if (object instanceof String) {
          // Escape so the value stays inside the JS string literal
          object = "'" + ((String) object).replace("\\", "\\\\").replace("'", "\\'")
              .replace("\n", "\\n").replace("\r", "\\r") + "'";
        }
        // A comma goes before every argument except the first.
        if (params.length() > 0) {
          params.append(",").append(object);
        } else {
          params.append(object);
        }
      }
      loadUrl = String.format("javascript:window.%s(%s);", methodName, params);
    } else {
      loadUrl = String.format("javascript:window.%s();", methodName);
    }
    Logger2.debugFormat("invoke js method: %s", loadUrl);
    webView.loadUrl(loadUrl);
  }

  /**
   * Support from API 19, used to substitute for {@link #callJsMethod(String, Object...)}.
   */
  @RequiresApi(Build.VERSION_CODES.KITKAT)
  public void evaluateJs(@NonNull String expression, @Nullable ValueCallback<String> callback) {
    webView.evaluateJavascript(expression, callback);
  }

  /**
   * This also becomes the client the load methods hand interceptors to, and while it is set
   * onAttachedToWindow does not reinstall the standard one.
   */
  public void setWebViewClient(WebPageClient client) {
    webViewClient = client;
    webView.setWebViewClient(client);
  }

  public void setWebChromeClient(android.webkit.WebChromeClient client) {
    webView.setWebChromeClient(client);
  }

  public void setProgressStyle(int style) {
    progressStyle = style;
  }

  public void stopPageLoading() {
    webView.stopLoading();
  }

  /**
   * True only when the given URL is neither about:blank nor the entry URL and the WebView has
   * history, so going back from the first page, or from the blank page loaded after an error
   * title, is left to the host.
   */
  public boolean shouldGoBack(String promptForGoBack) {
    return !promptForGoBack.equals(BLANK_URL)
        && !promptForGoBack.equals(entryUrl)
        && webView.canGoBack();
  }

  public void goBack() {
    webView.goBack();
  }

  /**
   * Append User-Agent.
   */
  public void appendUserAgent(String appendage) {
    if (!TextUtils.isEmpty(appendage)) {
      // The appendage follows a single space after the existing string, or stands alone if there
      // is none; calling twice appends it twice.
      String current = webView.getSettings().getUserAgentString();
      webView.getSettings().setUserAgentString(
          TextUtils.isEmpty(current) ? appendage : current + " " + appendage);
    }
  }

  /**
   * Returns a string used as the User-Agent header string.
   */
  public String getUserAgent() {
    return webView.getSettings().getUserAgentString();
  }

  /**
   * Retrieves the current entry url.
   */
  public String getEntryUrl() {
    return entryUrl;
  }

  /** 清除浏览产生的数据 */
  public void clearBrowsingData() {
    webView.clearHistory();
    webView.clearFormData();
    webView.clearCache(true);

    // Cookies stay accepted afterwards; session and persistent cookies are both removed.
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    cookieManager.removeSessionCookie();
    cookieManager.removeAllCookie();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Reattaching after reset restores the standard clients.
    if (null == webViewClient) {
      setStandardClients();
    }
  }

  private void setStandardClients() {
    webViewClient = new WebPageClient(getContext(), this);
    webView.setWebViewClient(webViewClient);
    webView.setWebChromeClient(new ProgressChromeClient(this));
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Detaching drops the standard clients and the error callback, so a view removed and re-added
    // gets fresh clients but needs another load call to set interceptors and a callback again.
    reset();
  }

  /** 恢复常用默认值 */
  public void reset() {
    // Plain clients are installed first, so the WebView stops calling into the old ones before
    // they are reset.
    webView.setWebChromeClient(new WebChromeClient());
    webView.setWebViewClient(new WebViewClient());
    if (null != webViewClient) {
      webViewClient.reset();
      webViewClient = null;
    }
    errorCallback = null;
  }

  public static class ProgressChromeClient extends WebChromeClient {
    /**
     * Loaded on the first received title and kept for this client's life.
     */
    private String[] mErrorTitle;
    private final AlWebView mAlWebView;

    public ProgressChromeClient(AlWebView alWebView) {
      mAlWebView = alWebView;
    }

    private String[] errorTitles() {
      if (null == mErrorTitle) {
        mErrorTitle = ResHelper.getResources().getStringArray(
            ResHelper.getArrayId("m4399_webview_error_titles"));
      }
      return mErrorTitle;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
      super.onReceivedTitle(view, title);

      Logger2.debugFormat("onReceivedTitle: %s, %s", title, mAlWebView.entryUrl);
      PageErrorCallback callback = mAlWebView.errorCallback;
      // Without a callback titles go unchecked; each error title contained in the page title
      // blanks the page and reports the entry URL with the title.
      if (null != callback && title != null) {
        for (String url : errorTitles()) {
          if (title.contains(url)) {
            view.loadUrl(BLANK_URL);
            callback.showErrorView(mAlWebView.entryUrl, title);
          }
        }
      }
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
      SmoothProgressBar progressBar =
              (SmoothProgressBar) mAlWebView.findViewById(ResHelper.getViewId("m4399_smooth_progress_bar"));

      // The circle style hides the bar and shows the spinner image while progress is below 100,
      // starting its animation only when the image was gone; at 100 the animation stops.
      if (mAlWebView.progressStyle == PROGRESS_STYLE_CIRCLE) {
        progressBar.setVisibility(View.GONE);
        ImageView view = (ImageView) mAlWebView.findViewById(ResHelper.getViewId("m4399_id_iv_cpb"));
        if (null != view) {
          if (newProgress < 100 && view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
            AnimUtils.startProgressAnim(
                    view,
                    ResHelper.getColor(ResHelper.getColorId("m4399_color_progress")), 0);
          } else if (newProgress == 100) {
            AnimUtils.stopProgressAnim(view);
            ((ViewGroup) webView).removeView(view);
          }
        }
      } else {
        // The bar style animates to the new value and hides the bar once that value equals its
        // max.
        progressBar.changeProgress(newProgress, true);
      }

      super.onProgressChanged(webView, newProgress);
    }
  }
}
