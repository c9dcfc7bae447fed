/*
 * Routes an AlWebView's navigations, page lifecycle and load errors. Each navigation runs through
 * the sms, tel, mailto, .apk and interceptor handlers in that order, and the first one that
 * returns true keeps the WebView from loading it. onPageStarted records currentUrl and arms a
 * 30-second TimeoutTask on the main looper. onPageFinished disarms it by blanking its url, and a
 * task that fires stops the load and shows the error view. Load errors are reported through
 * NetworkClient and, unless ignored, replace the page with about:blank and the host's error view.
 */
package cn.m4399.operate.support.component.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.ApkDownloader;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.UrlInterceptor;
import cn.m4399.operate.support.network.NetworkClient;

/**
 * Web page client.
 */
public class WebPageClient extends WebViewClient {
  /**
   * 30 * 1000 = 30 000 ms, the time from onPageStarted to onPageFinished after which TimeoutTask
   * reports a timeout.
   */
  private static final long TIMEOUT_MILLIS = 30 * 1000L;

  private AlWebView webView;
  private UrlInterceptor[] interceptors;
  /**
   * Holds the result of the last matching interceptor's handleUrl. Once it is true,
   * handleCustomScheme matches nothing more until setInterceptors resets it.
   */
  private boolean interceptorHandled;
  private Context context;

  private TimeoutTask timeoutTask;
  /**
   * The URL of the latest onPageStarted. TimeoutTask.run compares its own url against it, so only
   * the page still loading gets a timeout error.
   */
  private String currentUrl;
  // Common load errors are ignored by default
  boolean ignoreCommonErrors = true;

  protected WebPageClient(Context context, AlWebView webView) {
    super();

    this.webView = webView;
    this.context = context;

    // One task per client. handleCustomScheme and reset set the field to null, and from then on no
    // page load is timed.
    timeoutTask = new TimeoutTask();
  }

  /**
   * Handles sms text, eg. send a message to "test" with body being "texttest".
   * <pre>{@code
   *   <a href="sms:test?body=texttest">send short message</a>
   * }</pre>
   *
   * @param url
   *     The url will be loaded.
   * @return true, if url is handled. false,  otherwise.
   */
  private boolean handleSms(String url) {
    // startsWith("sms") also matches "smsto:". For "sms:123" the receiver is "123" and the intent
    // data becomes "smsto:123". Any "?body=..." part stays inside the receiver.
    if (url.startsWith("sms") && url.split(":").length >= 2) {
      String receiver = url.split(":")[1];
      Intent intent = new Intent(Intent.ACTION_SENDTO);
      intent.setData(Uri.parse("smsto:" + receiver));

      // Returns false when no activity starts, so the URL falls through to the later handlers and
      // then to the WebView.
      return ToastUtils.tryStartActivity(intent);
    }
    return false;
  }

  /**
   * Makes a phone call, you can specified number in javascript, e.g., call 10010
   * <pre>{@code
   *   <a href="tel:10010">call 10010</a>
   * }</pre>
   * <p>
   * Also use in web view:
   * <pre>{@code
   *   window.location.href = "tel:10010";
   * }</pre>
   *
   * @param url
   *     The url will be loaded.
   * @return true, if url is handled. false,  otherwise.
   */
  private boolean handleTel(String url) {
    if (url.startsWith("tel") && url.split(":").length >= 2) {
      Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

      // The whole "tel:..." URL is handed to the dialer, which fills in the number but does not
      // place the call.
      return ToastUtils.tryStartActivity(intent);
    }
    return false;
  }

  /**
   * Opens a mail app for "mailto:" URLs; shows a toast if no app can handle it.
   *
   * @param url
   *     The url will be loaded.
   * @return true, if url is handled. false,  otherwise.
   */
  private boolean handleMailto(String url) {
    if (url.startsWith("mailto") && url.split(":").length >= 2) {
      Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));

      // Unlike sms and tel, a mailto URL counts as handled even when no app opens. The user gets a
      // toast, and the WebView never tries to load the scheme.
      if (!ToastUtils.tryStartActivity(intent)) {
        ToastUtils.show(ResHelper.getStringId("m4399_webview_unsupported_scheme"));
      }
      return true;
    }
    return false;
  }

  /**
   * Downloads file: /path/to/file.apk
   * <pre>{@code
   *   <a href="/path/to/file.apk">download and install</a>
   * }</pre>
   *
   * @param view
   *     WebView will load the URL.
   * @param url
   *     The URL will be loaded.
   * @return true, if url is handled. false,  otherwise.
   */
  private boolean handleApkDownload(WebView view, String url) {
    // Matches on the URL's end only, so "x.apk?v=1" is not caught here.
    if (url.endsWith(".apk")) {
      // Stops the navigation first, so the WebView does not also try to render the package.
      view.stopLoading();
      // A downloader set on the AlWebView takes precedence. Otherwise a new ApkDownloader is
      // created for each click.
      if (webView.downloader != null) {
        webView.downloader.download(url);
      } else {
        new ApkDownloader().download(url);
      }
      return true;
    }
    return false;
  }

  /**
   * Handles URLs matched by the registered interceptors, e.g., custom schemes.
   *
   * @param view
   *     WebView will load the URL.
   * @param url
   *     The URL will be loaded.
   * @return true, if url is handled. false,  otherwise.
   */
  private boolean handleCustomScheme(WebView view, String url) {
    // With no interceptors, or after one has already handled a URL, every URL passes through to
    // the WebView.
    if (interceptors == null || interceptors.length <= 0 || interceptorHandled) {
      return false;
    }
    for (UrlInterceptor interceptor : interceptors) {
      if (interceptor != null && interceptor.test(url)) {
        // The first interceptor whose test matches wins, and the rest are not asked.
        view.stopLoading();

        // A handled URL must not later trigger the page timeout, so the task is cancelled and
        // dropped for the rest of this client's life.
        if (timeoutTask != null) {
          timeoutTask.clear();
          timeoutTask = null;
        }

        // Once.
        interceptorHandled = interceptor.handleUrl(view, url);
        return true;
      }
    }
    return false;
  }

  private String getErrorMessage(final String errorDescription) {
    // Connectivity is checked before the description. For example, "net::ERR_TIMED_OUT" gives the
    // no-connection text when offline and the timeout text when online.
    if (!PackageChecker.isNetworkAvailable()) {
      return ResHelper.getString(ResHelper.getStringId("m4399_network_error_no_connection"));
    }
    // Uppercased, so "net::ERR_INTERNET_DISCONNECTED" matches the no-connection case regardless of
    // letter case. Anything unmatched gets the generic message.
    final String desc = errorDescription.toUpperCase();
    if (desc.contains("INTERNET_DISCONNECTED")) {
      return ResHelper.getString(ResHelper.getStringId("m4399_network_error_no_connection"));
    }
    if (desc.contains("TIMED_OUT")) {
      return ResHelper.getString(ResHelper.getStringId("m4399_network_error_timeout"));
    }
    return ResHelper.getString(ResHelper.getStringId("m4399_network_error_normal"));
  }

  /**
   * After this, the fields that callbacks read (webView, context) are null, no timeout can fire,
   * and handleCustomScheme returns false.
   */
  void reset() {
    interceptors = null;
    if (timeoutTask != null) {
      timeoutTask.clear();
      timeoutTask = null;
    }
    webView = null;
    context = null;
  }

  void setInterceptors(UrlInterceptor... interceptors) {
    this.interceptors = interceptors;
    // A new set of interceptors may handle a URL again.
    interceptorHandled = false;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    if (DeviceInfo.sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
      String url = request.getUrl().toString();
      Logger2.debugFormat("++++++  shouldOverrideUrlLoading: %s", url);

      // Short-circuit order: sms, tel, mailto, .apk, then interceptors. Returning true means this
      // client took over the URL.
      return handleSms(url) ||
          handleTel(url) ||
          handleMailto(url) ||
          handleApkDownload(view, url) ||
          handleCustomScheme(view, url) || super.shouldOverrideUrlLoading(view, request);
    } else {
      return super.shouldOverrideUrlLoading(view, request);
    }
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    Logger2.debugFormat("******  shouldOverrideUrlLoading: %s", url);

    // The same handler chain, used by the older string-based callback.
    return handleSms(url) ||
        handleTel(url) ||
        handleMailto(url) ||
        handleApkDownload(view, url) ||
        handleCustomScheme(view, url) || super.shouldOverrideUrlLoading(view, url);
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    Logger2.debugFormat(">>>>>>  onPageStarted : %s", url);

    currentUrl = url;
    // An intercepted start URL is neither timed nor loaded further. currentUrl is still updated so
    // a pending timeout for the previous page no longer matches.
    if (handleCustomScheme(view, url)) {
      return;
    }
    if (timeoutTask != null) {
      timeoutTask.schedule(url);
    }
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    Logger2.debugFormat("++++++  onPageFinished: %s", url);
    // Turns automatic image loading back on once the page is done, in case it was off during
    // loading.
    if (!view.getSettings().getLoadsImagesAutomatically()) {
      view.getSettings().setLoadsImagesAutomatically(true);
    }
    if (timeoutTask != null) {
      // An empty url makes TimeoutTask.run do nothing if it still fires, without removing the
      // posted callback.
      timeoutTask.url = "";
    }

    view.requestFocus();
    // Clearing history on the entry page leaves no earlier back entry, such as about:blank from an
    // error.
    if (url.equals(webView.entryUrl)) {
      view.clearHistory();
    }
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    // The request-based overload works only from M up, and the int-based one only below M, so each
    // error is handled once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      String url = request.getUrl().toString();
      String description = error.getDescription().toString();
      int code = error.getErrorCode();
      Logger2.debugFormat("======  onReceivedError: %s, %s, %d", description, url, code);

      if (handleCustomScheme(view, url)) {
        return;
      }
      // These four descriptions are dropped without the error view or a report while
      // ignoreCommonErrors is true.
      if (ignoreCommonErrors
          && (description.equals("net::ERR_FAILED")
          || description.equals("net::ERR_NAME_NOT_RESOLVED")
          || description.equals("net::ERR_CONNECTION_ABORTED")
          || description.equals("net::ERR_UNKNOWN_URL_SCHEME"))) {
        return;
      }
      // Only main-frame failures swap the page for about:blank and the error view. Sub-resource
      // failures are only reported.
      if (request.isForMainFrame() && webView.errorCallback != null) {
        view.loadUrl("about:blank");
        webView.errorCallback.showErrorView(url, getErrorMessage(description));
      }
      // Reached for every error that was not intercepted or ignored, including sub-resources.
      NetworkClient.getClient().reportLowError(url, code);
    }
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      Logger2.debugFormat("=====-  onReceivedError: %s, %s, %d", description, failingUrl,
          errorCode);

      if (handleCustomScheme(view, failingUrl)) {
        return;
      }
      // Below M there is no main-frame flag, so every reported error is sent and shows the error
      // view.
      NetworkClient.getClient().reportLowError(failingUrl, errorCode);
      if (webView.errorCallback != null) {
        view.loadUrl("about:blank");
        webView.errorCallback.showErrorView(failingUrl, getErrorMessage(description));
      }
    }
  }

  @Override
  public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                  WebResourceResponse errorResponse) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      String url = request.getUrl().toString();
      int statusCode = errorResponse.getStatusCode();
      Logger2.debugFormat("======  onReceivedHttpError: %s, %s, %s", url,
          request.getRequestHeaders(), statusCode);

      // Any resource whose HTTP status is an error is reported, main frame or not, before the
      // default handling runs.
      NetworkClient.getClient().reportHighError(url, statusCode);
    }
    super.onReceivedHttpError(view, request, errorResponse);
  }

  @Override
  public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
    // Needs a Context that can show a dialog. Both buttons cancel the handler, so the page with
    // the certificate error does not load from here.
    new AlertDialog.Builder(this.context)
        .setTitle(
            ResHelper.getStringId("m4399_webview_ssl_error_title"))
        .setMessage(
            ResHelper.getStringId("m4399_webview_ssl_error_message"))
        .setPositiveButton(
            ResHelper.getStringId("m4399_action_confirm"),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                handler.cancel();
                dialog.dismiss();
              }
            }).setNegativeButton(
        ResHelper.getStringId("m4399_action_cancel"),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            handler.cancel();
            dialog.dismiss();
          }
        }).create().show();
  }

  /**
   * TimeoutTask
   * <p>
   * Reports a timeout for the whole page load when the page started last has not finished
   * within {@link #TIMEOUT_MILLIS}.
   */
  private class TimeoutTask implements Runnable {
    /**
     * Posts to the main looper, so run executes on the UI thread whatever thread scheduled it.
     */
    private final Handler handler;
    private String url;

    private TimeoutTask() {
      handler = new Handler(Looper.getMainLooper());
    }

    void clear() {
      url = "";
      // The null token removes every callback and message of this handler, including a pending
      // run.
      handler.removeCallbacksAndMessages(null);
    }

    void schedule(String url) {
      // Removing the earlier posting first means only the latest page start is being timed.
      handler.removeCallbacks(timeoutTask);
      timeoutTask.url = url;
      handler.postDelayed(timeoutTask, TIMEOUT_MILLIS);
    }

    @Override
    public void run() {
      // Fires only if the page has not finished (url not blanked) and no newer page started (url
      // still equals currentUrl).
      if (!TextUtils.isEmpty(url) && url.equals(currentUrl)
          && webView.errorCallback != null) {

        webView.stopPageLoading();
        webView.errorCallback.showErrorView(url,
            ResHelper.getString(ResHelper.getStringId("m4399_network_error_timeout")));
      }
    }
  }
}
