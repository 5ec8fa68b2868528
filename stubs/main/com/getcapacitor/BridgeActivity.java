// Stand-in for Capacitor's BridgeActivity (com.getcapacitor), which is served only as Gradle
// source built with AndroidX: an Activity whose onCreate makes the Bridge, a WebView filling a
// FrameLayout.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Extends plain Activity here; Capacitor's BridgeActivity extends AppCompatActivity.
 */
public class BridgeActivity extends Activity {

  protected Bridge bridge;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout root = new FrameLayout(this);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    root.addView(webView, new FrameLayout.LayoutParams(-1, -1));
    setContentView(root);
    bridge = new Bridge(webView);
  }
}
