// Stand-in for Capacitor's Bridge (com.getcapacitor): holds the app's WebView and its client,
// and loads the app from Capacitor's default origin.
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {

  private final WebView webView;

  public Bridge(WebView webView) {
    this.webView = webView;
    setWebViewClient(new BridgeWebViewClient(this));
    webView.loadUrl(getServerUrl());
  }

  public WebView getWebView() { return webView; }

  public void setWebViewClient(BridgeWebViewClient client) { webView.setWebViewClient(client); }

  public String getServerUrl() { return "https://localhost"; }
}
