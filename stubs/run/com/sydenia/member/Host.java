// The Android host's part around MainActivity under Robolectric (tests and the launcher): it
// starts the activity as Android does, calls LGNative on a JavaBridge thread, feeds the WebView's
// requests and links to the client MainActivity set, and runs the main looper while it waits.
package com.sydenia.member;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public final class Host {

  /** Every lg:player event the page received, in order. */
  public final List<JSONObject> events = PageShadow.EVENTS;
  private final ExecutorService javaBridge = Executors.newSingleThreadExecutor();
  private final ExecutorService network = Executors.newCachedThreadPool();
  private ActivityController<MainActivity> controller;

  public Host() {
    events.clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
  }

  public MainActivity activity() { return controller.get(); }

  public WebView webView() {
    ViewGroup root = (ViewGroup) ((ViewGroup) activity().findViewById(android.R.id.content)).getChildAt(0);
    for (int i = 0; ; i++) if (root.getChildAt(i) instanceof WebView) return (WebView) root.getChildAt(i);
  }

  public WebViewClient client() { return shadowOf(webView()).getWebViewClient(); }

  /** Calls LGNative as the page does; string arguments are read as the parameter's type. */
  public Object call(String name, Object... given) throws Exception {
    Object[] args = Arrays.copyOf(given, given.length, Object[].class);
    Object lg = shadowOf(webView()).getJavascriptInterface("LGNative");
    // Any declared method of that name is called, even a private one or one without
    // @JavascriptInterface, whereas a WebView exposes to the page only public methods that carry
    // that annotation.
    for (Method m : lg.getClass().getDeclaredMethods()) {
      if (!m.getName().equals(name)) continue;
      Class<?>[] types = m.getParameterTypes();
      for (int i = 0; i < args.length; i++) {
        if (!(args[i] instanceof String) || types[i] == String.class) continue;
        String s = (String) args[i];
        args[i] = types[i] == boolean.class ? Boolean.parseBoolean(s)
            : types[i] == int.class ? Integer.parseInt(s) : (Object) Float.parseFloat(s);
      }
      m.setAccessible(true);
      return await(javaBridge.submit(() -> m.invoke(lg, args)));
    }
    throw new NoSuchMethodException(name);
  }

  /** The WebView asking its client for a resource, off the main thread as it does. */
  public WebResourceResponse request(String method, String url) throws Exception {
    WebResourceRequest req = request(method, Uri.parse(url));
    return await(network.submit(() -> client().shouldInterceptRequest(webView(), req)));
  }

  /** The WebView asking its client whether a link leaves it (true: the client took it). */
  public boolean navigate(String url) {
    return client().shouldOverrideUrlLoading(webView(), request("GET", Uri.parse(url)));
  }

  /** The gift overlay's TextureView gets its surface. */
  public void surface(int w, int h) {
    TextureView tv = (TextureView) ((ViewGroup) webView().getParent()).getChildAt(1);
    tv.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), w, h);
  }

  /** The user leaves the app; a PiP entry is then reported back, as Android does. */
  public void leave() {
    controller.userLeaving();
    if (activity().isInPictureInPictureMode()) pip(true);
  }

  /**
   * An empty Configuration is passed here, while Android passes the activity's new configuration.
   */
  public void pip(boolean on) { activity().onPictureInPictureModeChanged(on, new Configuration()); }

  /** The activity goes to the background and comes back. */
  public void background() { controller.pause().stop().restart().resume(); }

  public void relaunch() { relaunch(null); }

  private void relaunch(Intent intent) {
    controller.pause().stop().destroy();
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** The render process dies; the activity MainActivity started then replaces the old one. */
  public Intent rendererGone() {
    client().onRenderProcessGone(webView(), new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    });
    idle(0);
    Intent next = shadowOf(activity()).getNextStartedActivity();
    if (next != null && activity().isFinishing()) relaunch(next);
    return next;
  }

  /** An uncaught exception on a thread of the app. */
  public void crash() throws InterruptedException {
    Thread t = new Thread(() -> { throw new IllegalStateException("crash on a worker"); }, "worker");
    t.start();
    t.join();
  }

  /** Lets ms pass, both on the clock and for the app's threads, running the main looper. */
  public void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idle();
    for (long done = 0; done < ms; done += 10) {
      try { Thread.sleep(10); } catch (InterruptedException e) { return; }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  /** Idles until the condition holds, for 10 s at most. */
  public void until(BooleanSupplier condition) {
    for (int i = 0; !condition.getAsBoolean(); i++) {
      if (i == 1000) throw new AssertionError("timed out");
      idle(10);
    }
  }

  /** Runs the main looper, without moving the clock itself, until the other thread is done. */
  private <T> T await(Future<T> f) throws Exception {
    while (!f.isDone()) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(2);
    }
    shadowOf(Looper.getMainLooper()).idle();
    return f.get();
  }

  static WebResourceRequest request(String method, Uri url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return url; }
      // Unlike the requests a WebView makes, this one is never for the main frame and carries no
      // headers, so a client that reads them always sees none.
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }
}
