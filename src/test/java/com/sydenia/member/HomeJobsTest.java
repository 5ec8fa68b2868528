/*
 * Runs the app's background jobs against HomeServer, a local server fed from stubs/home that logs
 * each request as "METHOD path status" and collects crash reports. The asset cache is checked for
 * what it accepts, for serving repeats from disk, for letting POSTs and failed downloads fall
 * through, and for trimming by age. Prefetch is checked on Wi-Fi and on the default network, and
 * the gift overlay is driven through Robolectric's media player for playback, caching, the guard
 * timer and supersession. Crash reports are followed from preferences to the server, and kept when
 * sending fails. Background work is awaited with host.until and host.idle.
 */
package com.sydenia.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** Asset cache, prefetch and trim, gift overlay and crash reports, against the home server. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

  /**
   * A fresh server for each test, closed after it, so the request log and crash list start empty
   * every time.
   */
  private HomeServer server;
  private String home, gift;
  /**
   * Every data source the media player was given, in order, as gathered by the provider that
   * media() installs.
   */
  private final List<DataSource> sources = new ArrayList<>();

  @Before
  public void start() throws Exception {
    server = new HomeServer(Paths.get("stubs/home"));
    home = server.start();
    gift = home + "media/gifts/rose.mp4?v=2";
  }

  @After
  public void close() throws Exception { server.close(); }

  private static Context app() { return RuntimeEnvironment.getApplication(); }

  private static SharedPreferences prefs() { return app().getSharedPreferences("member", Context.MODE_PRIVATE); }

  /** Launches with the home server as the saved home. */
  private Host launch() {
    // The home is stored before the Host is built, so the launch reads this server as its home.
    prefs().edit().putString("home", home).commit();
    return new Host();
  }

  /**
   * Counts exact log lines, status included, so a 404 and a 200 for the same path are counted
   * apart.
   */
  private long served(String request) { return server.log.stream().filter(request::equals).count(); }

  /** The device's media player takes every source as a clip of this length and preparation delay. */
  private void media(int durationMs, int prepareMs) {
    // A negative preparation delay leaves the clip never prepared, which is what the guard test
    // relies on.
    ShadowMediaPlayer.setMediaInfoProvider(s -> { sources.add(s); return new ShadowMediaPlayer.MediaInfo(durationMs, prepareMs); });
  }

  private static List<String> gifts(Host host) {
    // Keeps only gift events, each as "type token", for example "gift_playing 1".
    return host.events.stream().filter(e -> e.optString("type").startsWith("gift_"))
        .map(e -> e.optString("type") + " " + e.optInt("token")).collect(Collectors.toList());
  }

  @Test
  public void cacheDownloadsOnceThenServesFromDisk() throws Exception {
    Host host = new Host();
    host.call("setDomain", "{\"home\":\"" + home + "\",\"hosts\":[\"127.0.0.1\"]}");
    String css = home + "assets/app.css?v=3";
    // Two GETs of the same asset but only one 200 in the log, so the second was read from disk.
    assertEquals("text/css", host.request("GET", css).getMimeType());
    WebResourceResponse r = host.request("GET", css);
    assertEquals(1, served("GET /assets/app.css?v=3 200"));
    assertEquals("text/css", r.getMimeType());
    assertEquals("utf-8", r.getEncoding());
    // 31536000 seconds is 365 days; immutable tells the WebView not to revalidate.
    assertEquals("public, max-age=31536000, immutable", r.getResponseHeaders().get("Cache-Control"));
    byte[] body = new byte[r.getData().available()];
    r.getData().read(body);
    assertEquals(new String(Files.readAllBytes(Paths.get("stubs/home/assets/app.css"))), new String(body));
  }

  @Test
  public void postsVideoAndFailedDownloadsFallThrough() throws Exception {
    Host host = launch();
    // null means the WebView loads the request itself; POSTs are never cached.
    assertNull(host.request("POST", home + "assets/app.css?v=3"));
    // A 404 is requested once and not stored, so this request falls through as well.
    assertNull(host.request("GET", home + "assets/missing.js?v=1"));
    assertEquals(1, served("GET /assets/missing.js?v=1 404"));
    // The gift video is not served on the first request, yet it is downloaded in the background.
    assertNull(host.request("GET", gift));
    // A fresh AssetCache for the same home finds the video, so the cache is read from disk and not
    // from the instance.
    host.until(() -> new AssetCache(app(), home).cached(gift) != null);
  }

  @Test
  public void cacheableTakesVersionedAssetsAndPlainMediaOnTheHomeHost() {
    AssetCache c = new AssetCache(app(), "https://app.example/");
    // Accepted: a versioned asset, an upper-case home host with v among other parameters in a
    // nested font folder, and plain media with no query.
    for (String u : new String[]{"https://app.example/assets/a.js?v=1", "https://APP.example/fonts/x/b.woff2?x=1&v=2",
        "https://app.example/media/covers/c-1.png"})
      assertTrue(u, c.cacheable(Uri.parse(u)));
    // Refused, in order: http, another host, no v, an extension outside the accepted set, a path
    // outside the asset folders, media with a query, and media one folder deeper.
    for (String u : new String[]{"http://app.example/assets/a.js?v=1", "https://cdn.example/assets/a.js?v=1",
        "https://app.example/assets/a.js", "https://app.example/assets/a.exe?v=1", "https://app.example/api/a.js?v=1",
        "https://app.example/media/covers/c.png?w=1", "https://app.example/media/covers/x/c.png"})
      assertFalse(u, c.cacheable(Uri.parse(u)));
    // A home that is not a URL makes nothing cacheable.
    assertFalse(new AssetCache(app(), "no home").cacheable(Uri.parse("https://app.example/media/covers/c.png")));
  }

  @Test
  public void prefetchFetchesTheCatalogueFiles() {
    // A connected Wi-Fi network, so prefetch may also fetch the gift video and sound.
    shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    Host host = launch();
    // Each catalogue file is fetched exactly once, so prefetch does not repeat a download.
    for (String f : new String[]{"assets/app.css?v=3", "assets/app.js?v=3", "fonts/app.woff2?v=1", "media/covers/studio-a.png",
        "media/avatars/host-a.png", "media/gifts/rose.png?v=2", "media/gifts/rose.mp4?v=2", "media/gifts/rose.mp3?v=2"})
      host.until(() -> served("GET /" + f + " 200") == 1);
  }

  @Test
  public void meteredPrefetchSkipsGiftVideoAndSound() {
    Host host = launch();
    host.until(() -> served("GET /media/gifts/rose.png?v=2 200") == 1);
    // After the image arrives, 300 ms more gives any video or sound request time to appear.
    host.idle(300);
    assertEquals(0, served("GET /media/gifts/rose.mp4?v=2 200") + served("GET /media/gifts/rose.mp3?v=2 200"));
  }

  @Test
  public void trimDeletesOldestDownToFourFifthsWhenOverTheLimit() throws Exception {
    AssetCache c = new AssetCache(app(), "https://app.example/");
    File[] f = new File[5];
    for (int i = 0; i < 5; i++) {
      f[i] = new File(new File(app().getCacheDir(), "lgc"), "f" + i);
      // 50L << 20 is 50 MiB; only the length is set, so the file is sparse and nothing is written.
      try (RandomAccessFile r = new RandomAccessFile(f[i], "rw")) { r.setLength(50L << 20); }
      // Times 1e9 ms apart, so f0 is the oldest and f4 the newest.
      f[i].setLastModified(1_000_000_000L * (i + 1));
      // Trimming runs after every file, so nothing goes until the fifth file takes the total from
      // 200 to 250 MiB.
      c.trim();
    }
    // 200 MiB stayed; at 250 MiB the oldest went until 150 MiB (under 160) remained.
    assertFalse(f[0].exists() || f[1].exists());
    assertTrue(f[2].exists() && f[3].exists() && f[4].exists());
  }

  @Test
  public void giftPlaysFromTheUrlThenFromTheCache() throws Exception {
    // A one-second clip that prepares at once.
    media(1000, 0);
    Host host = launch();
    host.surface(1080, 1920);
    // giftPlay returns a token that grows with each call: 1 here, 2 on the next call.
    assertEquals(1, host.call("giftPlay", gift, 0.7f, false, 0));
    host.until(() -> served("GET /media/gifts/rose.mp4?v=2 200") == 1 && gifts(host).size() == 2);
    host.idle(400);
    assertEquals(List.of("gift_playing 1", "gift_ended 1"), gifts(host));
    assertEquals(2, host.call("giftPlay", gift, 0.7f, true, 0));
    host.until(() -> gifts(host).size() == 4);
    // The first play reads the URL and the second reads the cached file, in that order.
    assertEquals(List.of(DataSource.toDataSource(gift),
        DataSource.toDataSource(new AssetCache(app(), home).cached(gift).getPath())), sources);
  }

  @Test
  public void guardEndsAStalledOrOverlongGift() throws Exception {
    // A 10 s clip that never prepares, so only the guard can end it.
    media(10000, -1);
    Host host = launch();
    host.surface(1080, 1920);
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // Clocks run on while a call is made (the overlay's fades), so the checks keep a margin.
    host.call("giftPlay", gift, 0.7f, false, 0);
    // At 8.5 s nothing has been reported yet; by 9.5 s the guard has ended the gift, and it never
    // played.
    main.idleFor(Duration.ofMillis(8500));
    assertEquals(List.of(), gifts(host));
    main.idleFor(Duration.ofMillis(1000));
    assertEquals(List.of("gift_ended 1"), gifts(host));
    media(10000, 0);
    // With 2000 as the last argument, the 10 s clip is ended between 1.5 s and 2.5 s in.
    host.call("giftPlay", gift, 0.7f, false, 2000);
    main.idleFor(Duration.ofMillis(1500));
    assertEquals(List.of("gift_ended 1", "gift_playing 2"), gifts(host));
    main.idleFor(Duration.ofMillis(1000));
    assertEquals(List.of("gift_ended 1", "gift_playing 2", "gift_ended 2"), gifts(host));
  }

  @Test
  public void newerGiftSupersedesTheOlderAndStopSilences() throws Exception {
    // 100 ms preparation, so the next call arrives while the first is still preparing.
    media(500, 100);
    Host host = launch();
    host.surface(1080, 1920);
    host.call("giftPlay", gift, 0.7f, false, 0);
    // The first gift is superseded before it plays and never reports; only token 2 does.
    host.call("giftPlay", gift, 0.7f, false, 0);
    host.until(() -> gifts(host).size() == 2);
    host.call("giftPlay", gift, 0.7f, false, 0);
    // Token 3 is stopped before it plays, and no event is sent for it.
    host.call("giftStop");
    host.idle(1000);
    assertEquals(List.of("gift_playing 2", "gift_ended 2"), gifts(host));
  }

  @Test
  public void crashIsPostedOnTheNextLaunchAndForgotten() throws Exception {
    Host host = launch();
    host.crash();
    // The report is stored at once in preferences, prefixed with "FATAL" and the thread's kind.
    assertTrue(prefs().getString("crash", "").startsWith("FATAL worker"));
    host.relaunch();
    // It is posted on the next launch, and the key is removed only after the post.
    host.until(() -> server.crashes.size() == 1 && !prefs().contains("crash"));
    JSONObject report = new JSONObject(server.crashes.get(0));
    assertEquals("member", report.getString("app"));
    // Version name, then version code in brackets.
    assertEquals("1.0 (1)", report.getString("version"));
    assertTrue(report.getString("trace").contains("crash on a worker"));
    for (String k : new String[]{"device", "android", "at"}) assertFalse(k, report.getString(k).isEmpty());
  }

  @Test
  public void reportIsKeptOnAServerErrorOrNoAnswer() throws Exception {
    MockWebServer failing = new MockWebServer();
    // Answers 500 to everything.
    failing.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest r) { return new MockResponse().setResponseCode(500); }
    });
    failing.start();
    // A report is already stored, so the launch posts it at once.
    prefs().edit().putString("home", failing.url("/").toString()).putString("crash", "FATAL main").commit();
    Host host = new Host();
    while (!failing.takeRequest(10, TimeUnit.SECONDS).getPath().equals("/v1/app/crash")) continue;
    host.idle(300);
    assertTrue(prefs().contains("crash"));
    // After shutdown nothing answers, and the report must still be kept.
    failing.shutdown();
    host.relaunch();
    host.idle(300);
    assertTrue(prefs().contains("crash"));
  }

  @Test
  public void failingUiCallSendsAnErrorAndKeepsAReport() throws Exception {
    Host host = new Host();
    java.lang.reflect.Field overlay = MainActivity.class.getDeclaredField("gift");
    overlay.setAccessible(true);
    // Nulling the overlay makes the giftStop call throw inside the UI call.
    overlay.set(host.activity(), null);
    host.call("giftStop");
    JSONObject e = host.events.get(host.events.size() - 1);
    assertEquals("error", e.getString("type"));
    // The error event names the bridge call that failed, and the stored report starts with
    // "handled" instead of "FATAL".
    assertEquals("giftStop", e.getString("where"));
    assertTrue(prefs().getString("crash", "").startsWith("handled"));
  }
}
