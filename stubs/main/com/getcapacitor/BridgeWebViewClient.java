// Stand-in for Capacitor's BridgeWebViewClient (com.getcapacitor): links on the app's own
// origin stay in the WebView, any other URL is handed to the system as an ACTION_VIEW intent.
package com.getcapacitor;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

  private final Bridge bridge;

  public BridgeWebViewClient(Bridge bridge) { this.bridge = bridge; }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    Uri url = request.getUrl();
    // Only the host is compared; Capacitor also consults plugins and allowNavigation.
    if (url.getHost() != null && url.getHost().equals(Uri.parse(bridge.getServerUrl()).getHost())) return false;
    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, url));
    return true;
  }
}
