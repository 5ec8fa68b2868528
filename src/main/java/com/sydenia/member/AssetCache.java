/*
 * Keeps a size-capped disk cache of same-host HTTPS assets and media for a WebView and serves them
 * back as responses. intercept checks a request with cacheable, serves the hashed file from the
 * cache directory or downloads it on the calling thread, and leaves video to the network while
 * fetchAsync fetches it in the background. prefetch runs on the shared three-thread pool: it reads
 * boot, live-stream and gift JSON through getJson, sends each URL through queue, cacheable and
 * fetchAsync, and then calls trim once. Nothing is cacheable until the constructor or setHome has
 * set a valid home host.
 */
package com.sydenia.member;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Disk-LRU cache for versioned, same-origin assets and unversioned media.
 *  Files are keyed by the SHA-1 of the full URL (version param included), so
 *  a cached file is never served for a different version. */
public final class AssetCache {

  // Anchored path patterns: versioned static assets, and unversioned cover/avatar images.
  private static final Pattern ASSET = Pattern.compile(
    "^/(assets|shared|studio/assets|media/gifts|media/branding|img|fonts)/.+\\.(js|css|woff2?|ttf|otf|png|jpe?g|webp|svg|gif|json|mp3|mp4|webm)$", Pattern.CASE_INSENSITIVE);
  /**
   * Media file names may hold only letters, digits, underscore, dot and dash, with no subfolders.
   * For example, /media/avatars/u_12.webp matches and /media/avatars/a/b.png does not.
   */
  private static final Pattern MEDIA = Pattern.compile(
    "^/media/(covers|avatars)/[A-Za-z0-9_.-]+\\.(webp|jpe?g|png)$", Pattern.CASE_INSENSITIVE);
  /**
   * Keyed by lowercase extension; intercept lowercases the extension before lookup, so a .JPG path
   * is served as image/jpeg.
   */
  private static final Map<String, String> MIME = new HashMap<>();
  static {
    MIME.put("js", "application/javascript"); MIME.put("css", "text/css");
    MIME.put("woff2", "font/woff2"); MIME.put("woff", "font/woff");
    MIME.put("ttf", "font/ttf"); MIME.put("otf", "font/otf");
    MIME.put("png", "image/png"); MIME.put("jpg", "image/jpeg");
    MIME.put("jpeg", "image/jpeg"); MIME.put("webp", "image/webp");
    MIME.put("svg", "image/svg+xml"); MIME.put("gif", "image/gif");
    MIME.put("json", "application/json"); MIME.put("mp3", "audio/mpeg");
    MIME.put("mp4", "video/mp4"); MIME.put("webm", "video/webm");
  }
  /**
   * Checked only by trim, which cuts the cache back to four fifths of this, 160 MiB.
   */
  private static final long MAX_BYTES = 200L * 1024 * 1024;

  private final Context ctx;
  private final File dir;
  /**
   * Pool threads read this through queue and cacheable while setHome may write it from another
   * thread.
   */
  private volatile String host; // home host

  /**
   * Shared by the prefetch task and every fetchAsync download, so the running prefetch task itself
   * occupies one of the three workers.
   */
  private final ExecutorService bg = Executors.newFixedThreadPool(3);
  /**
   * URLs queued or being downloaded; a caller adds and a worker removes, hence the synchronized
   * wrapper.
   */
  private final Set<String> inFlight = Collections.synchronizedSet(new LinkedHashSet<>());

  public AssetCache(Context ctx, String home) {
    this.ctx = ctx.getApplicationContext();
    this.dir = new File(this.ctx.getCacheDir(), "lgc");
    dir.mkdirs();
    setHome(home);
  }

  public void setHome(String home) {
    // A home that cannot be parsed or has no host leaves host null, which makes cacheable reject
    // every URL.
    try { host = Uri.parse(home).getHost(); } catch (Exception e) { host = null; }
  }

  public boolean cacheable(Uri u) {
    if (u == null || host == null || !"https".equals(u.getScheme()) || !host.equalsIgnoreCase(u.getHost())) return false;
    String q = u.getQuery(), p = u.getPath();
    if (p == null) return false;
    // Media counts only with no query string at all, while static assets need a query that
    // contains v=.
    if (q == null && MEDIA.matcher(p).matches()) return true;
    if (q != null && q.contains("v=") && ASSET.matcher(p).matches()) return true;
    return false;
  }

  /**
   * Returns null if hashing fails, and every caller then treats the URL as a miss that cannot be
   * stored.
   */
  private File fileFor(String url) {
    try {
      byte[] d = MessageDigest.getInstance("SHA-1")
          .digest(url.getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder();
      // Each digest byte becomes two lowercase hex digits, so 0x0a gives "0a" and the name is 40
      // characters long.
      for (byte b : d) sb.append(String.format("%02x", b));
      return new File(dir, sb.toString());
    } catch (Exception e) { return null; }
  }

  public File cached(String url) {
    File f = fileFor(url);
    // A zero-length file counts as absent, so an empty leftover is fetched again.
    return (f != null && f.length() > 0) ? f : null;
  }

  /** Serves cacheable GET requests from disk, downloading on a miss. Video is
   *  only fetched in the background and left to the network path (null). */
  public WebResourceResponse intercept(WebResourceRequest req) {
    try {
      // Returning null lets the WebView load the request over the network as usual.
      if (!"GET".equalsIgnoreCase(req.getMethod())) return null;
      Uri u = req.getUrl();
      if (!cacheable(u)) return null;
      String pth = u.getPath();
      // Both patterns require an extension, so the text after the last dot is always the
      // extension.
      String ext = pth.substring(pth.lastIndexOf('.') + 1).toLowerCase();
      if (ext.equals("mp4") || ext.equals("webm")) { fetchAsync(u.toString()); return null; } // never serve video from disk
      String url = u.toString();
      File f = cached(url);
      if (f == null) f = download(url); // blocks the calling thread on a miss
      // A failed download falls back to the network.
      if (f == null) return null;
      // trim deletes the oldest modification times first, so each serve moves the file to the
      // back.
      f.setLastModified(System.currentTimeMillis()); // LRU touch
      Map<String, String> h = new HashMap<>();
      // The URL carries its version or names fixed media, so the response is marked immutable for
      // a year.
      h.put("Cache-Control", "public, max-age=31536000, immutable");
      h.put("Access-Control-Allow-Origin", "*");
      String mime = MIME.containsKey(ext) ? MIME.get(ext) : "application/octet-stream";
      return new WebResourceResponse(mime, (mime.startsWith("text/") || mime.endsWith("javascript") || mime.endsWith("json")) ? "utf-8" : null, 200, "OK", h, new FileInputStream(f));
    } catch (Exception e) { return null; }
  }

  /** Downloads to a per-thread .part file, then renames; a non-empty file counts as done. */
  File download(String url) {
    File f = fileFor(url);
    if (f == null) return null;
    if (f.length() > 0) return f;
    // The thread id in the suffix keeps two threads fetching the same URL from writing into one
    // file; the finished file appears only through the rename.
    File part = new File(f.getPath() + ".part" + Thread.currentThread().getId());
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(8000); c.setReadTimeout(15000);
      c.setRequestProperty("User-Agent", "LIVEGO21App-cache");
      // With any status other than 200 no file is written, and the caller sees a miss.
      if (c.getResponseCode() != 200) return null;
      try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
        byte[] b = new byte[16384]; int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
      }
      if (!part.renameTo(f)) { part.delete(); return null; }
      return f;
    } catch (Exception e) { part.delete(); return null; }
    finally { if (c != null) c.disconnect(); }
  }

  /** Fetch-if-absent off-thread. The inFlight set dedupes concurrent
   *  requests for the same URL. */
  public void fetchAsync(String url) {
    // Skips URLs already on disk; Set.add returns false when the URL is already in flight.
    if (cached(url) != null || !inFlight.add(url)) return;
    bg.execute(() -> {
      // Removed in finally, so a failed download can be retried by a later call.
      try { download(url); } finally { inFlight.remove(url); }
    });
  }

  /** Warms the cache from the same-host boot, live-stream and gift JSON.
   *  URLs that are not cacheable are skipped. */
  public void prefetch(String home) {
    bg.execute(() -> {
      try {
        // A trailing slash lets queue join relative paths straight onto the base.
        String base = home.endsWith("/") ? home : home + "/";
        JSONObject boot = getJson(base + "v1/app/boot?app=member");
        JSONObject as = boot == null ? null : boot.optJSONObject("assets");
        if (as != null) for (String k : new String[]{"critical", "background"}) {
          JSONArray a = as.optJSONArray(k);
          // optString gives "" for missing or non-string entries, and queue drops those.
          if (a != null) for (int i = 0; i < a.length(); i++) queue(base, a.optString(i));
        }
        JSONObject live = getJson(base + "v1/streams/live?limit=40");
        JSONArray st = live == null ? null : live.optJSONArray("items");
        if (st != null) for (int i = 0; i < st.length(); i++) {
          JSONObject s = st.optJSONObject(i);
          if (s == null) continue;
          queue(base, s.optString("thumbnail_url"));
          queue(base, s.optString("cover_url"));
          JSONObject t = s.optJSONObject("talent");
          if (t != null) queue(base, t.optString("avatar_url"));
        }
        JSONObject gd = getJson(base + "v1/gifts");
        JSONArray gifts = gd == null ? null : gd.optJSONArray("items");
        // getJson wraps a data array as items; otherwise the list may sit under gifts.
        if (gifts == null && gd != null) gifts = gd.optJSONArray("gifts");
        boolean metered = isMetered();
        if (gifts != null) for (int i = 0; i < gifts.length(); i++) {
          JSONObject g = gifts.optJSONObject(i); if (g == null) continue;
          queue(base, g.optString("icon_url"));
          String an = g.optString("animation_url");
          // Matches .mp4 or .webm at the end, optionally followed by a query.
          if (!an.isEmpty() && !(metered && an.matches(".*\\.(mp4|webm)(\\?.*)?$"))) queue(base, an); // metered networks skip video
          if (!metered) queue(base, g.optString("sound_url")); // sounds only on unmetered networks
        }
      } catch (Exception ignored) {}
      trim(); // trim once here, not per download
    });
  }

  private void queue(String base, String u) {
    // Drops empty values and the literal text null.
    if (u == null || u.isEmpty() || "null".equals(u)) return;
    if (!u.startsWith("http")) u = base + (u.startsWith("/") ? u.substring(1) : u);
    if (cacheable(Uri.parse(u))) fetchAsync(u);
  }

  private boolean isMetered() {
    try {
      ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      // A missing connectivity service counts as metered.
      return cm == null || cm.isActiveNetworkMetered();
    } catch (Exception e) { return true; } // unknown → cautious
  }

  private static JSONObject getJson(String url) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(6000); c.setReadTimeout(8000);
      c.setRequestProperty("Accept", "application/json");
      if (c.getResponseCode() != 200) return null;
      // Decoded once, whole (PlayerEngine.read), so a character split across two reads stays intact.
      String body;
      try (InputStream in = c.getInputStream()) { body = PlayerEngine.read(in); }
      JSONObject j = new JSONObject(body);
      Object d = j.opt("data");
      // Unwraps the response: data as an object is returned, {"data":[…]} becomes {"items":[…]},
      // and without data the whole body is returned.
      return d instanceof JSONObject ? (JSONObject) d : d instanceof JSONArray ? new JSONObject().put("items", d) : j;
    } catch (Exception e) { return null; }
    finally { if (c != null) c.disconnect(); }
  }

  void trim() {
    File[] fs = dir.listFiles();
    if (fs == null) return;
    // The total counts every file in the folder, .part files included.
    long total = 0; for (File f : fs) total += f.length();
    if (total <= MAX_BYTES) return;
    Arrays.sort(fs, Comparator.comparingLong(File::lastModified)); // oldest first
    long target = MAX_BYTES * 4 / 5;
    // For example, 210 MiB on disk deletes the oldest files until the total is at most 160 MiB.
    for (File f : fs) { if (total <= target) break; total -= f.length(); f.delete(); }
  }
}
