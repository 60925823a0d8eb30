package com.mibedor;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

/** This class is view specific to viewing the mibedor manual on the device so users can read documentation while offline. */

public class ViewOfflineMibedorManual {

  /**
   * Every dialog created here is owned by this activity, and the show button is looked up in its
   * layout.
   */
  private OFActivity mActivity;
  WebView mWebView;
  private Dialog mManualDialog = null;

  // Buttons.
  private ImageButton mBBack;
  private ImageButton mBForward;
  private ImageButton mBHome;
  private ImageButton mBMinimize;
  private ImageButton mBClose;
  private ImageButton mBShowHide;

  //------------------------- Mibedor Manual Dialog.


  ViewOfflineMibedorManual (OFActivity activity) {
    mActivity = activity;
  }

  /**
   * Requires a dialog inflated from dialog_offline_manual; the show button, however, lives in the
   * activity's own layout.
   */
  void setupButtons(Dialog d) {
    this.mBBack = d.findViewById(R.id.webview_button_back);
    this.mBForward = d.findViewById(R.id.webview_button_forward);
    this.mBHome = d.findViewById(R.id.webview_button_home);
    this.mBMinimize = d.findViewById(R.id.webview_button_minimize);
    this.mBClose = d.findViewById(R.id.webview_button_close);

    // Home always reloads the index file from local storage.
    this.mBHome.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        mWebView.loadUrl("file://" + K.mibedor_path_manual_index_file);
    }});

    this.mBBack.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      if (mWebView.canGoBack())
        mWebView.goBack();
    }});

    this.mBForward.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      if (mWebView.canGoForward())
        mWebView.goForward();
    }});

    this.mBMinimize.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      minimizeManual();
    }});

    this.mBClose.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      disableDialog();
    }});

    mBShowHide = (ImageButton) mActivity.findViewById(R.id.webview_button_show);
    mBShowHide.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      showManualHideMini();
    }});

  }


  /**
   * Must run before setupButtons and before any loadUrl call, since both use mWebView.
   */
  void setupMibedorManulaWebView(Dialog d) {
    mWebView = d.findViewById(R.id.mibedor_manual_webview);
    WebSettings ws = mWebView.getSettings();
    // The manual is static local HTML, so JavaScript stays off and file access is allowed so it
    // can load from storage.
    ws.setJavaScriptEnabled(false);
    ws.setAllowFileAccess(true);
    ws.setLoadsImagesAutomatically(true);
    ws.setSavePassword(false);
    ws.setSaveFormData(false);
    ws.setLightTouchEnabled(false);
    ws.setRenderPriority(WebSettings.RenderPriority.NORMAL);
    ws.setSupportZoom(true);
    ws.setBuiltInZoomControls(true);
    ws.setPluginState(WebSettings.PluginState.ON);
    // An initial scale of 1 is applied only on FROYO and older.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) mWebView.setInitialScale(1);

    mWebView.setHorizontalScrollBarEnabled(true);
    mWebView.setVerticalScrollBarEnabled(true);

    mWebView.setScrollbarFadingEnabled(false);
    mWebView.setVerticalFadingEdgeEnabled(true);
    mWebView.setFadingEdgeLength(8);   // Very subtle fading edge.

    mWebView.setWebViewClient(new MyWebViewClient());
  }

  /** Override the shouldOverrideUrlLoading method, which catches clicks/redirects for the embedded WebView in the app instead of allowing Android to rout it to the default browser.  Additionally, we use onPageFinished to refresh the history buttons which only updates when a page has finished loading. */
  private class MyWebViewClient extends WebViewClient {

    /**
     * Returning true keeps every link inside this WebView, except YouTube links, which are passed
     * to Utils.startYoutubeVideo.
     */
    @Override 
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (url.startsWith("http://www.youtube.com/")) {
        // youtube link found:
        // start the native youtube app
        Utils.startYoutubeVideo(mActivity, url); 
      }
      else {
        // the WebView must handle the url
        view.loadUrl(url);        
      }
      return(true);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // canGoBack and canGoForward are current only once a page has finished loading.
      refreshHistoryButtons();
    }
  }

  void enableDialog() {
    // The manual files are on external storage, so when it is not mounted the user gets a toast
    // and no dialog is built.
    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {   /* The manual files live on the SD card. */
      Utils.Toast(mActivity, R.string.sd_card_not_present);
    }
    else {
      Log.i("OF", "Enabling ShowMibedorManualView()");

      // A new dialog and WebView are built on every call, so history and scroll position start
      // fresh each time.
      mManualDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar); 
      mManualDialog.setContentView(R.layout.dialog_offline_manual);
      mManualDialog.setCancelable(true);

      setupMibedorManulaWebView(mManualDialog);
      setupButtons(mManualDialog);
      // Always start at the manual's index page.
      mWebView.loadUrl("file://" + K.mibedor_path_manual_index_file);

      showManualHideMini();
    }
  }

  /** Called to update the state of the back and forward buttons in the web browser. */

  void refreshHistoryButtons() {
    // The null checks let this run safely before setupButtons has assigned the buttons.
    int res_id = (mWebView.canGoBack() ? R.drawable.nav_back : R.drawable.nav_back_off);
    if (mBBack != null) mBBack.setImageResource(res_id);
    res_id = (mWebView.canGoForward() ? R.drawable.nav_forward : R.drawable.nav_forward_off);
    if (mBForward != null) mBForward.setImageResource(res_id);
  }

  void minimizeManual() {
    hideManualShowMini();
  }

  public void disableDialog() {
    hideManualHideMini();
  }

  /**
   * These three helpers require enableDialog to have run first, because mManualDialog starts out
   * null.
   */
  private void showManualHideMini() {
    mManualDialog.show();
    mActivity.findViewById(R.id.webview_button_show).setVisibility(View.GONE);
  }

  private void hideManualHideMini() {
    mActivity.findViewById(R.id.webview_button_show).setVisibility(View.GONE);
    mManualDialog.dismiss();
  }

  private void hideManualShowMini() {
    // Minimizing dismisses the dialog and shows the activity's button that reopens the same dialog
    // with its page intact.
    mActivity.findViewById(R.id.webview_button_show).setVisibility(View.VISIBLE);
    mManualDialog.dismiss();
  }

}
