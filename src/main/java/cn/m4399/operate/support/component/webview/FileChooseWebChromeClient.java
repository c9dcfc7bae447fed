/*
 * Extends the progress-reporting chrome client so pages can pick files: the Lollipop-and-later
 * callback and the older openFileChooser entry points each store the page's pending value callback
 * and start a picker activity from the hosting fragment. The fragment must forward its
 * onActivityResult here, which matches the request code to the path that started it, delivers the
 * chosen URI or URIs, or null, and clears the pending callback so each request is answered once.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Provide the fix for image selection of Android webview.
 */
@Keep
public class FileChooseWebChromeClient extends AlWebView.ProgressChromeClient {
  /**
   * Request code 100 marks the array-based path and 2 the single-URI path; onActivityResult tells
   * the two apart by these values.
   */
  private static final int REQUEST_SELECT_FILE = 100;
  private static final int FILE_CHOOSER_RESULT_CODE = 2;

  private final HtmlFragment htmlFragment;

  private ValueCallback<Uri> uploadMessage;
  private ValueCallback<Uri[]> uploadMessageArray;

  public FileChooseWebChromeClient(HtmlFragment htmlFragment, AlWebView alWebView) {
    super(alWebView);
    this.htmlFragment = htmlFragment;
  }

  private boolean tryMiuiFileChooser(Intent intent) {
    try {
      intent.setPackage("com.android.fileexplorer");
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/*");
      htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }

    return false;
  }


  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
    FileChooserParams fileChooserParams) {
    // A picker still pending is answered with null before the new callback is stored, so the
    // earlier request is settled rather than left open.
    if (null != uploadMessageArray) {
      uploadMessageArray.onReceiveValue(null);
      uploadMessageArray = null;
    }

    uploadMessageArray = filePathCallback;

    try {
      Intent intent = fileChooserParams.createIntent();
      htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
    } catch (ActivityNotFoundException e) {
      // When no activity can handle the intent, the callback is dropped and false is returned,
      // telling the WebView no chooser was shown.
      uploadMessageArray = null;
      ToastUtils.show(ResHelper.getStringId("m4399_webview_show_file_chooser_failed"));
      return false;
    }

    return true;
  }


  public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
      String capture) {
    uploadMessage = uploadMsg;
    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType("image/*");
    htmlFragment.startActivityForResult(Intent.createChooser(i, "File Browser"),
        FILE_CHOOSER_RESULT_CODE);
  }

  protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
    uploadMessage = uploadMsg;
    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType("image/*");
    htmlFragment.startActivityForResult(Intent.createChooser(i, "File Chooser"),
        FILE_CHOOSER_RESULT_CODE);
  }

  /**
   * Resolve the uri returned from file chooser intent.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Which path answers depends only on the SDK level: from Lollipop on only request code 100 is
    // handled, below it only code 2.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (requestCode == REQUEST_SELECT_FILE) {
        if (null == uploadMessageArray) {
          return;
        }

        // parseResult derives the URI array, or null, from the result code and the returned
        // intent.
        uploadMessageArray.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
        uploadMessageArray = null;
      }
    } else {
      if (requestCode == FILE_CHOOSER_RESULT_CODE) {
        if (null == uploadMessage) {
          return;
        }
        // A cancelled result or a missing intent sends null, which still settles the page's
        // request.
        Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null
            : intent.getData();
        uploadMessage.onReceiveValue(result);
        uploadMessage = null;
      }
    }
  }
}
