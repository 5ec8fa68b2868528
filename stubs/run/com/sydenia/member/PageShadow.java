// The web page's ear (tests and the launcher): a ShadowWebView that keeps, in order, every
// lg:player event the native side dispatches to the page.
package com.sydenia.member;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageShadow extends ShadowWebView {

  static final List<JSONObject> EVENTS = new CopyOnWriteArrayList<>();
  private static final String PREFIX = "window.dispatchEvent(new CustomEvent('lg:player',{detail:";

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    if (!script.startsWith(PREFIX)) return;
    try {
      // Unlike a WebView, this throws for a script that has the prefix but is not JSON once its
      // last three characters are dropped.
      EVENTS.add(new JSONObject(script.substring(PREFIX.length(), script.length() - 3)));
    } catch (Exception e) {
      throw new IllegalStateException("not an lg:player event: " + script, e);
    }
  }
}
