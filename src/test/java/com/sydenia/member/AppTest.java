/*
 * Drives MainActivity through the Host harness under Robolectric and checks the shell around the
 * page. On launch the WebView must carry the LGNative interface and the app's own client, and must
 * load the home saved in the "member" preferences. setDomain must accept only an https home whose
 * own host is in its list, and it decides which links stay in the WebView. Bridge calls must
 * toggle FLAG_SECURE and FLAG_KEEP_SCREEN_ON, and leaving during an active room must enter
 * picture-in-picture only when the device has the feature. A dead renderer must tear the WebView
 * down and restart the activity in a new task.
 */
package com.sydenia.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.SurfaceViewRenderer;

/** Launch, home domain and whitelist, window flags, picture-in-picture, renderer gone. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

  /**
   * The saved home in these tests: https, with a trailing slash, so the value read back must match
   * it exactly.
   */
  private static final String HOME = "https://app.sydenia.example/";

  /**
   * Returns the raw window attribute bits, so each check masks out the one flag it is about.
   */
  private static int flags(Host host) { return host.activity().getWindow().getAttributes().flags; }

  @Test
  public void launchWiresTheWebViewAndLoadsTheSavedHome() {
    // commit writes synchronously, so the home is stored before the Host below builds the
    // activity.
    RuntimeEnvironment.getApplication().getSharedPreferences("member", Context.MODE_PRIVATE)
        .edit().putString("home", HOME).commit();
    Host host = new Host();
    WebView wv = host.webView();
    assertTrue(shadowOf(wv).getJavascriptInterface("LGNative") != null);
    assertTrue((flags(host) & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    // The client must be a class nested in MainActivity, so the app has replaced the
    // BridgeWebViewClient that the Bridge installs in its constructor.
    assertSame(MainActivity.class, host.client().getClass().getEnclosingClass());
    ViewGroup parent = (ViewGroup) wv.getParent();
    // Indices 0 and 1 are taken, so the WebView draws above both, and the renderer draws beneath
    // the TextureView.
    assertTrue(parent.getChildAt(0) instanceof SurfaceViewRenderer);
    assertTrue(parent.getChildAt(1) instanceof TextureView);
    // The saved home replaces the bridge's own start URL.
    assertEquals(HOME, shadowOf(wv).getLastLoadedUrl());
  }

  @Test
  public void validDomainIsSavedAndItsHostsStayInTheWebView() throws Exception {
    Host host = new Host();
    // The list gives the home's host in mixed case and is still accepted, so host matching ignores
    // case.
    host.call("setDomain", "{\"home\":\"" + HOME + "\",\"hosts\":[\"App.Sydenia.example\",\"cdn.sydenia.example\"]}");
    assertEquals(HOME, host.call("home"));
    // false keeps the load in the WebView; true hands it off, here as the ACTION_VIEW intent
    // checked below.
    assertFalse(host.navigate("https://cdn.sydenia.example/live"));
    assertTrue(host.navigate("https://partner.example/offer"));
    Intent out = shadowOf(host.activity()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("https://partner.example/offer", out.getDataString());
    // The domain survives a relaunch, so it was persisted and not only held in memory.
    host.relaunch();
    assertEquals(HOME, shadowOf(host.webView()).getLastLoadedUrl());
  }

  @Test
  public void invalidDomainsAndOtherPagesAreIgnored() throws Exception {
    Host host = new Host();
    // Rejected in turn: an http home, no host list, an empty list, a list without the home's own
    // host, and text that is not JSON.
    for (String json : new String[]{
        "{\"home\":\"http://app.sydenia.example/\",\"hosts\":[\"app.sydenia.example\"]}",
        "{\"home\":\"" + HOME + "\"}",
        "{\"home\":\"" + HOME + "\",\"hosts\":[]}",
        "{\"home\":\"" + HOME + "\",\"hosts\":[\"cdn.sydenia.example\"]}",
        "not json"}) {
      host.call("setDomain", json);
      // The home stays at the bridge default, and the JSON is the failure message.
      assertEquals(json, "https://localhost", host.call("home"));
    }
    // A valid one from a page on an unlisted host.
    host.webView().loadUrl("https://partner.example/");
    host.call("setDomain", "{\"home\":\"" + HOME + "\",\"hosts\":[\"app.sydenia.example\"]}");
    assertEquals("https://localhost", host.call("home"));
  }

  @Test
  public void onlyHttpsLinksToListedHostsStay() throws Exception {
    Host host = new Host();
    host.call("setDomain", "{\"home\":\"" + HOME + "\",\"hosts\":[\"app.sydenia.example\"]}");
    // Host case is ignored, the http scheme is refused, and a listed host used as a prefix of a
    // longer host does not match.
    assertFalse(host.navigate("https://APP.sydenia.example/room"));
    assertTrue(host.navigate("http://app.sydenia.example/room"));
    assertTrue(host.navigate("https://app.sydenia.example.evil.example/"));
    // Not listed, but the bridge's own origin: the bridge's client keeps it.
    assertFalse(host.navigate("https://localhost/index.html"));
  }

  @Test
  public void windowFlagsFollowTheCalls() throws Exception {
    Host host = new Host();
    // Launch set FLAG_SECURE, as the first test checks, so this call must clear it.
    host.call("secure", false);
    assertEquals(false, host.call("isSecure"));
    assertEquals(0, flags(host) & WindowManager.LayoutParams.FLAG_SECURE);
    host.call("keepAwake", true);
    assertTrue((flags(host) & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    // Both flags are reversed together, which shows that each call changes only its own bit.
    host.call("secure", true);
    host.call("keepAwake", false);
    assertEquals(true, host.call("isSecure"));
    assertTrue((flags(host) & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    assertEquals(0, flags(host) & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test
  public void leavingAnActiveRoomEntersPip() throws Exception {
    // The shadow package manager reports the feature only after it is told to.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    Host host = new Host();
    // Without an active room, leaving does not enter picture-in-picture.
    host.leave();
    assertFalse(host.activity().isInPictureInPictureMode());
    host.call("roomActive", true);
    host.leave();
    assertTrue(host.activity().isInPictureInPictureMode());
    // The page is told as well: the newest event is the pip notice.
    assertEquals("{\"type\":\"pip\",\"on\":true}", host.events.get(host.events.size() - 1).toString());
  }

  @Test
  public void noPipWithoutTheDeviceFeature() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
    Host host = new Host();
    host.call("roomActive", true);
    host.leave();
    assertFalse(host.activity().isInPictureInPictureMode());
  }

  @Test
  public void deadRendererRestartsTheActivity() {
    Host host = new Host();
    MainActivity old = host.activity();
    WebView wv = host.webView();
    // rendererGone returns the intent that restarts the activity.
    Intent next = host.rendererGone();
    assertNull(wv.getParent());
    assertTrue(shadowOf(wv).wasDestroyCalled());
    assertTrue(old.isFinishing());
    // CLEAR_TASK together with NEW_TASK starts the new activity in a fresh task, and no other flag
    // is set.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
    assertNotSame(old, host.activity());
  }
}
