/*
 * Exercises the live player through the bridge against WHEP endpoints on HomeServer, whose answers
 * the PeerConnection stub turns into tracks with a frame size. Play must reach playing with size
 * and stats events, and stop must DELETE the session resource. A switch builds the new session
 * before deleting the old, and a failed or frameless candidate leaves the old one running. Mute,
 * placement and background behaviour are read from the engine's private fields by reflection, so
 * renaming player, cur, pending, at, volume, pc or fit breaks these tests.
 */
package com.sydenia.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.webrtc.SurfaceViewRenderer;

/** The live player against the WHEP endpoint: play, switch, stop, mute, placement, background. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

  private HomeServer server;
  private String a, b;
  private Host host;

  @Before
  public void start() throws Exception {
    server = new HomeServer(Paths.get("stubs/home"));
    String home = server.start();
    // The server numbers sessions in order, so the first is /1 and the second /2, as the DELETE
    // lines show.
    a = home + "whep/studio-a";
    b = home + "whep/studio-b";
    host = new Host();
  }

  @After
  public void close() throws Exception { server.close(); }

  /** The event types the page received, in order. */
  private String types() {
    // Types are joined with spaces and matched with contains, so "switch" also matches "switched"
    // and "switch_failed".
    return host.events.stream().map(e -> e.optString("type")).collect(Collectors.joining(" "));
  }

  private void untilEvent(String type) { host.until(() -> types().contains(type)); }

  /** The last event of this type. */
  private JSONObject last(String type) {
    // get throws if no event of that type has arrived.
    return host.events.stream().filter(e -> e.optString("type").equals(type)).reduce((x, y) -> y).get();
  }

  private static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  private Object engine() throws Exception { return field(host.activity(), "player"); }

  /** The volume of a session's audio track ("cur" or "pending"). */
  private Object volume(String session) throws Exception {
    // The engine's session, then its "at" field, whose volume is the field that
    // AudioTrack.setVolume writes.
    return field(field(field(engine(), session), "at"), "volume");
  }

  /** A WHEP endpoint whose answers carry no frame size: its video never gives a frame. */
  private static MockWebServer frameless() throws Exception {
    MockWebServer s = new MockWebServer();
    s.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest r) {
        // The offer is echoed back with recvonly turned to sendonly, so the stub accepts it and
        // makes tracks, but with no imageattr line the video track is 0 by 0.
        return new MockResponse().setResponseCode(201).setHeader("Location", "/s/1")
            .setBody(r.getBody().readUtf8().replace("a=recvonly", "a=sendonly"));
      }
    });
    s.start();
    return s;
  }

  private void playA() throws Exception {
    host.call("playerPlay", a);
    host.until(() -> types().contains("playing") && types().contains("size"));
  }

  @Test
  public void playReachesPlayingThenStopDeletesAndHides() throws Exception {
    playA();
    // The first event is the connected state, before playing.
    assertEquals("connected", host.events.get(0).getString("state"));
    // 1280x720 is the imageattr size in studio-a's answer.
    assertEquals("{\"w\":1280,\"h\":720,\"type\":\"size\"}", last("size").toString());
    untilEvent("stats");
    assertTrue(last("stats").getDouble("framesDecoded") > 0);
    assertEquals(1280, last("stats").getInt("frameWidth"));
    host.call("playerStop");
    host.until(() -> server.log.contains("DELETE /whep/studio-a/1 200"));
    // Child 0 of the WebView's parent is the renderer, hidden with GONE on stop.
    assertEquals(View.GONE, ((ViewGroup) host.webView().getParent()).getChildAt(0).getVisibility());
  }

  @Test
  public void switchIsMakeBeforeBreakAndAFailedOneKeepsTheOld() throws Exception {
    playA();
    host.call("playerSwitch", b);
    untilEvent("switched");
    // The old session is deleted only after "switched", and studio-b is portrait, 720 wide.
    host.until(() -> server.log.contains("DELETE /whep/studio-a/1 200"));
    host.until(() -> last("size").optInt("w") == 720);
    // That endpoint answers 404, so no session is made.
    host.call("playerSwitch", a.replace("studio-a", "nope"));
    untilEvent("switch_failed");
    host.idle(200);
    // The running studio-b session survives the failed switch, and its connection is still held.
    assertFalse(server.log.contains("DELETE /whep/studio-b/2 200"));
    assertNotNull(field(field(engine(), "cur"), "pc"));
  }

  @Test
  public void candidateWithoutAFrameIsDroppedByTheWatchdog() throws Exception {
    MockWebServer frameless = frameless();
    playA();
    host.call("playerSwitch", frameless.url("/whep").toString());
    // Waits for the candidate's offer POST.
    frameless.takeRequest();
    host.idle(500);
    // No switch event arrives while the candidate has no frame.
    assertFalse(types().contains("switch"));
    // 12 s of main-thread time lets the watchdog fire.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
    untilEvent("switch_failed");
    // The watchdog deletes the candidate's resource on its own server, and studio-a stays.
    assertEquals("DELETE", frameless.takeRequest().getMethod());
    assertFalse(server.log.contains("DELETE /whep/studio-a/1 200"));
    frameless.shutdown();
  }

  @Test
  public void aViewAttachedLaterIsInitialisedAndSized() throws Exception {
    List<String> seen = new CopyOnWriteArrayList<>();
    // A second engine with its own listener, released at the end so it holds nothing after the
    // test.
    PlayerEngine engine = new PlayerEngine(host.activity());
    engine.setListener(e -> seen.add(e.optString("type")));
    engine.attach(new SurfaceViewRenderer(host.activity()));
    // The second view is attached before play, and size still arrives, so a later view is
    // initialised too.
    engine.attach(new SurfaceViewRenderer(host.activity()));
    engine.play(a);
    host.until(() -> seen.contains("size"));
    engine.release();
  }

  @Test
  public void failedWhepAnswerIsAPlayError() throws Exception {
    host.call("playerPlay", a.replace("studio-a", "nope"));
    untilEvent("error");
    assertEquals("play", last("error").getString("where"));
    // The message is "whep" followed by the HTTP status.
    assertEquals("whep 404", last("error").getString("message"));
  }

  @Test
  public void resourceUrlKeepsTheWhepQuery() throws Exception {
    host.call("playerPlay", a + "?token=t1");
    untilEvent("playing");
    host.call("playerStop");
    // The query of the play URL is carried over to the session's resource URL.
    host.until(() -> server.log.contains("DELETE /whep/studio-a/1?token=t1 200"));
  }

  @Test
  public void muteReachesOnlyTheCurrentSession() throws Exception {
    MockWebServer frameless = frameless();
    playA();
    host.call("playerMute", true);
    host.idle(50);
    // 0.0 is muted; the stub's default volume is 1.0.
    assertEquals(0.0, volume("cur"));
    host.call("playerSwitch", b);
    untilEvent("switched");
    // The mute carries over to the session that replaced the old one.
    assertEquals(0.0, volume("cur"));
    host.call("playerSwitch", frameless.url("/whep").toString());
    // pending may still be null, so the reflection throws and the loop polls again.
    host.until(() -> { try { return volume("pending") != null; } catch (Exception e) { return false; } });
    host.call("playerMute", false);
    host.idle(50);
    assertEquals(1.0, volume("cur"));
    // Unmuting reaches only cur; the pending session keeps the volume it was given while muted.
    assertEquals(0.0, volume("pending"));
    frameless.shutdown();
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void rectPlacesThePlayerFitFollowsTheRatioAndPipFills() throws Exception {
    playA();
    View player = ((ViewGroup) host.webView().getParent()).getChildAt(0);
    WebView wv = host.webView();
    host.call("playerRect", 10f, 20f, 320f, 180f, true);
    host.idle(50);
    // 320 by 180 becomes 640 by 360, and the offset 10, 20 becomes 20, 40 from the WebView's
    // origin.
    assertEquals(640, player.getLayoutParams().width);
    assertEquals(360, player.getLayoutParams().height);
    assertEquals(wv.getX() + 20, player.getX(), 0.01);
    assertEquals(wv.getY() + 40, player.getY(), 0.01);
    // true as the last argument gives "cover"; false, below, gives "contain".
    assertEquals("cover", field(engine(), "fit"));
    host.call("playerRect", 0f, 0f, 180f, 320f, false);
    host.idle(50);
    assertEquals(View.INVISIBLE, player.getVisibility());
    assertEquals("contain", field(engine(), "fit"));
    host.pip(true);
    host.idle(50);
    // In picture-in-picture the player takes the WebView's full size.
    assertEquals(wv.getWidth(), player.getLayoutParams().width);
    assertEquals(wv.getHeight(), player.getLayoutParams().height);
  }

  @Test
  public void backgroundStopsThePlayerUnlessInPip() throws Exception {
    playA();
    host.pip(true);
    // In picture-in-picture, going to the background does not stop the player.
    host.background();
    host.pip(false);
    host.idle(100);
    assertFalse(types().contains("stopped_bg"));
    host.background();
    host.until(() -> server.log.contains("DELETE /whep/studio-a/1 200"));
    // The stop is reported as the stopped_bg state, and cur is cleared.
    assertEquals("stopped_bg", host.events.get(host.events.size() - 1).getString("state"));
    host.idle(100);
    assertNull(field(engine(), "cur"));
  }
}
