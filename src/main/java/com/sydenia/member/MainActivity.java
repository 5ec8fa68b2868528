/*
 * Hosts the web app in the bridge WebView and adds two native layers, a WebRTC video surface and a
 * gift overlay, which JavaScript drives through the LGNative interface. onCreate installs crash
 * reporting, sets the secure window flag, and routes WebView and service-worker requests through
 * the asset cache. It then stacks the player view at index 0 and the overlay at index 1 of the
 * WebView's parent. JavaScript calls are posted to the UI thread via safeUi or runOnUiThread, and
 * results and errors flow back as 'lg:player' CustomEvents through sendEvent. The shared flags
 * playerShown, inPip, rect, roomActive and secure decide placement, PiP entry and background stop,
 * while the saved home URL and host list decide which pages may stay in the WebView or change the
 * domain.
 */
package com.sydenia.member;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

public class MainActivity extends BridgeActivity {

    /**
     * Private preferences file holding the keys crash, crash_at, home and hosts.
     */
    private static final String PREFS = "member";

    private PlayerEngine player;
    private SurfaceViewRenderer playerView;
    private GiftOverlay gift;
    /**
     * secure starts true to match applySecure(true) in onCreate; isSecure reports it and secure()
     * compares against it to skip redundant flag changes.
     */
    private boolean playerShown, inPip, roomActive, secure = true;
    /**
     * Null until the web layer calls playerRect; while null, placePlayer fills the whole WebView.
     */
    private float[] rect; // CSS px x,y,w,h

    private AssetCache cache;

    /**
     * Builds a "FATAL"/"handled" header with the thread name and stack trace, caps it at 6000
     * chars and stores it with a timestamp. commit() writes synchronously so the report is on disk
     * before the chained handler can end the process. Only one report is kept, so a later crash
     * overwrites an earlier unsent one.
     */
    private void saveCrash(Throwable t, boolean fatal) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String s = (fatal ? "FATAL " : "handled ") + Thread.currentThread().getName() + "\n" + sw;
        if (s.length() > 6000) s = s.substring(0, 6000);
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("crash", s)
            .putString("crash_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                .format(new Date())).commit();
    }

    /** Capture crashes: write sync, report on next launch. */
    private void installCrashLog() {
        // The previous handler is chained so the platform's normal crash handling still runs after
        // the report is saved.
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try { saveCrash(e, true); } catch (Throwable ignored) {}
            if (prev != null) prev.uncaughtException(t, e);
        });
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String crash = p.getString("crash", null);
        // No report from an earlier run, so there is nothing to upload.
        if (crash == null) return;
        String at = p.getString("crash_at", "");
        String home = homeUrl();
        String ver = "?";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            ver = pi.versionName + " (" + pi.getLongVersionCode() + ")";
        } catch (Throwable ignored) {}
        final String verFinal = ver;
        // Upload runs on its own thread because Android forbids network I/O on the main thread.
        new Thread(() -> {
            try {
                JSONObject b = new JSONObject()
                    .put("app", "member").put("version", verFinal)
                    .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("android", String.valueOf(Build.VERSION.SDK_INT))
                    .put("at", at).put("trace", crash);
                HttpURLConnection c = (HttpURLConnection)
                    new URL((home.endsWith("/") ? home : home + "/") + "v1/app/crash").openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(6000);
                c.setReadTimeout(6000);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = c.getOutputStream()) { o.write(b.toString().getBytes("UTF-8")); }
                int code = c.getResponseCode();
                c.disconnect();
                // Remove only after success (or permanent rejection), so a
                // network failure keeps the report for next launch.
                if (code < 500)
                    p.edit().remove("crash").remove("crash_at").apply();
            } catch (Throwable ignored) {}
        }).start();
    }

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        // Installed right after super.onCreate so failures in the rest of setup are captured.
        installCrashLog();
        // Screen capture is blocked by default; the web layer can lift this through secure(false).
        applySecure(true);
        // The stream plays outside the WebView — volume keys adjust media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Without a WebView none of the native layers can be attached.
        if (bridge == null || bridge.getWebView() == null) return;
        WebView wv = bridge.getWebView();
        wv.addJavascriptInterface(new NativeBridge(), "LGNative");

        // Remote homepage: read saved domain, not the baked-in fallback.
        String saved = getSharedPreferences(PREFS, MODE_PRIVATE).getString("home", null);
        // Asset cache serving requests for the web layer.
        cache = new AssetCache(this, homeUrl());
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Https navigation to a host in the saved list stays inside the WebView;
                // everything else gets the bridge's default handling.
                if (u != null && "https".equals(u.getScheme())
                        && trustedHost(u.getHost())) return false;
                return super.shouldOverrideUrlLoading(view, req);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                // The cache gets first pick; a null result falls through to the bridge's own
                // interception.
                WebResourceResponse r = cache.intercept(req);
                return r != null ? r : super.shouldInterceptRequest(view, req);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail d) {
                // Detach and destroy the dead view, then restart the activity
                // with a fresh WebView.
                try {
                    if (view.getParent() instanceof ViewGroup)
                        ((ViewGroup) view.getParent()).removeView(view);
                    view.destroy();
                } catch (Exception ignored) {}
                // The restart is posted to the UI thread because activity start and finish belong
                // there.
                runOnUiThread(() -> {
                    Intent i = new Intent(MainActivity.this, MainActivity.class);
                    // CLEAR_TASK with NEW_TASK replaces the whole task, so no activity holding the
                    // destroyed WebView remains.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                });
                return true; // handled — don't kill the app
            }
        });
        // ServiceWorkerController exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Service worker fetches don't pass through the WebView client;
            // route them through the cache as well.
            try {
                ServiceWorkerController.getInstance().setServiceWorkerClient(
                    new ServiceWorkerClient() {
                        @Override
                        public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                            return cache.intercept(request);
                        }
                    });
            } catch (Exception ignored) {}
        }
        // Keep the renderer at important priority even when not visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);

        // The parent is cast to ViewGroup. The player goes in at index 0 so it draws beneath the
        // WebView, which turns transparent when the player is shown.
        ViewGroup parent = (ViewGroup) wv.getParent();
        playerView = new SurfaceViewRenderer(this);
        playerView.setVisibility(View.GONE);
        parent.addView(playerView, 0, new ViewGroup.LayoutParams(1, 1)); // re-laid-out on show

        player = new PlayerEngine(this);
        player.attach(playerView);
        // Player events are forwarded unchanged to the web layer as 'lg:player' events.
        player.setListener(ev -> sendEvent(ev));
        player.prewarm(); // warm up before the first play

        // The overlay loads its assets through the shared cache and reports through the same event
        // channel.
        gift = new GiftOverlay(this, cache, this::sendEvent);
        // Video at index 0, gift overlay directly above it.
        parent.addView(gift.view(), 1, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Relay WebView layout changes to the player view (rotation etc.).
        wv.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Re-placing only happens once a rect exists and the player is showing, so layout
            // passes while hidden do no work.
            if (rect != null && playerShown) placePlayer();
        });

        cache.prefetch(homeUrl()); // warm the asset cache

        // Load saved remote domain. Only after the asset pipeline is wired.
        if (saved != null && saved.startsWith("https://") && !saved.equals(bridge.getServerUrl()))
            wv.loadUrl(saved);
    }

    @Override
    public void onDestroy() {
        // Player and overlay are released before super tears down the bridge and its WebView.
        if (player != null) player.release();
        if (gift != null) gift.stop();
        super.onDestroy();
    }

    /**
     * Records the state in secure before touching the window, so isSecure reflects the last
     * request.
     */
    private void applySecure(boolean on) {
        secure = on;
        if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /** Runs on the UI thread; failures are reported to the web layer
     *  instead of crashing the app. */
    private void safeUi(String where, Runnable r) {
        runOnUiThread(() -> {
            try { r.run(); } catch (Throwable e) { nativeFail(where, e); }
        });
    }

    /**
     * Sends {"type":"error","where":...,"message":...} to the page and also keeps a non-fatal
     * report for upload on the next launch.
     */
    private void nativeFail(String where, Throwable e) {
        try {
            sendEvent(new JSONObject().put("type", "error")
                .put("where", where).put("message", String.valueOf(e)));
        } catch (Exception ignored) {}
        // Also stored as a non-fatal crash report.
        try { saveCrash(e, false); } catch (Throwable ignored) {}
    }

    /** Dispatches an 'lg:player' CustomEvent to the web layer. */
    private void sendEvent(JSONObject ev) {
        runOnUiThread(() -> {
            if (bridge == null || bridge.getWebView() == null) return;
            // ev's JSON text is spliced in as an object literal, so detail arrives in the page as
            // a parsed object.
            String js = "window.dispatchEvent(new CustomEvent('lg:player',{detail:" + ev + "}))";
            bridge.getWebView().evaluateJavascript(js, null);
        });
    }

    /**
     * Must run on the UI thread; JavaScript callers reach it through safeUi.
     */
    private void showPlayer(boolean on) {
        playerShown = on;
        WebView wv = bridge.getWebView();
        if (on) {
            playerView.setVisibility(View.VISIBLE);
            // Transparent WebView background so the video behind it shows through.
            wv.setBackgroundColor(Color.TRANSPARENT);
            placePlayer();
        } else {
            playerView.setVisibility(View.GONE);
            // Restores an opaque background so nothing behind the WebView shows while the player
            // is hidden.
            wv.setBackgroundColor(Color.parseColor("#0E0B0B"));
        }
    }

    /**
     * Converts the CSS-pixel rect to device pixels with the display density, offset by the
     * WebView's position. For example, density 2.75 and rect {10, 20, 360, 202.5} give w=990,
     * h=557 (556.875 rounded), x=wv.x+27.5 and y=wv.y+55. Math.max keeps a zero-width or
     * zero-height rect at 1 px.
     */
    private void placePlayer() {
        if (playerView == null || bridge == null) return;
        try {
            WebView wv = bridge.getWebView();
            ViewGroup.LayoutParams lp = playerView.getLayoutParams();
            int w, h; float x, y;
            if (inPip || rect == null) {
                // PiP / no rect: fill the WebView.
                w = wv.getWidth(); h = wv.getHeight();
                x = wv.getX(); y = wv.getY();
            } else {
                float d = getResources().getDisplayMetrics().density;
                w = Math.max(1, Math.round(rect[2] * d));
                h = Math.max(1, Math.round(rect[3] * d));
                x = wv.getX() + rect[0] * d;
                y = wv.getY() + rect[1] * d;
            }
            // Layout params are reset only when the size changes, so repeated calls from the
            // WebView layout listener do not request a relayout each time.
            if (lp.width != w || lp.height != h) {
                lp.width = w; lp.height = h;
                playerView.setLayoutParams(lp);
            }
            playerView.setX(x); playerView.setY(y);
            // applyFit is posted so it runs after the new size has been laid out.
            playerView.post(() -> { try { player.applyFit(); } catch (Throwable ignored) {} });
        } catch (Throwable e) { nativeFail("place", e); }
    }

    // ── PiP (API 26+): only when a room is active ──

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // PiP is entered only while the web layer has marked a room active, and only on API 26 and
        // above.
        if (!roomActive || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return;
        try {
            // A fixed 9:16 portrait ratio, regardless of the current player rect.
            enterPictureInPictureMode(new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(9, 16)).build());
        } catch (Exception ignored) {}
    }

    @Override
    public void onPictureInPictureModeChanged(boolean on, Configuration c) {
        super.onPictureInPictureModeChanged(on, c);
        // While inPip is set, placePlayer fills the WebView and playerRect keeps the player
        // visible.
        inPip = on;
        try { sendEvent(new JSONObject().put("type", "pip").put("on", on)); }
        catch (Exception ignored) {}
        if (playerShown) placePlayer();
    }

    // ── Background: stop playback unless in PiP ──

    @Override
    public void onStop() {
        super.onStop();
        // Playback continues while the activity sits in the PiP window.
        if (inPip) return; // PiP still visible
        if (playerShown && player != null) {
            player.stop();
            // playerShown stays true, so the page must call playerPlay again to restart; this
            // event tells it why playback stopped.
            try { sendEvent(new JSONObject().put("type", "state").put("state", "stopped_bg")); }
            catch (Exception ignored) {}
        }
    }

    // ── Hosts whitelist ──

    private boolean trustedHost(String host) {
        if (host == null) return false;
        Set<String> hosts = getSharedPreferences(PREFS, MODE_PRIVATE)
            .getStringSet("hosts", new HashSet<>());
        return hosts.contains(host.toLowerCase());
    }

    /** The page shown: on the bridge's own origin, or https on a listed host. */
    private boolean trustedPage(String url) {
        Uri u = Uri.parse(String.valueOf(url)), own = Uri.parse(bridge.getServerUrl());
        if ("https".equals(u.getScheme()) && trustedHost(u.getHost())) return true;
        return u.getHost() != null && u.getHost().equals(own.getHost()) && own.getScheme().equals(u.getScheme());
    }

    private void saveDomain(String json) {
        try {
            JSONObject o = new JSONObject(json);
            String home = o.optString("home", "");
            JSONArray hosts = o.optJSONArray("hosts");
            if (!home.startsWith("https://") || hosts == null || hosts.length() == 0) return;
            Set<String> set = new HashSet<>();
            for (int i = 0; i < hosts.length() && i < 20; i++)
                set.add(hosts.optString(i, "").toLowerCase());
            // Home host must be in the list.
            String homeHost = Uri.parse(home).getHost();
            if (homeHost == null || !set.contains(homeHost.toLowerCase())) return;
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("home", home).putStringSet("hosts", set).apply();
            // The cache switches to the new home at once; the WebView is not reloaded here, and
            // the new domain is loaded on the next onCreate.
            if (cache != null) cache.setHome(home);
        } catch (Exception ignored) {}
    }

    /**
     * Prefers the saved home, then the bridge's server URL; the literal fallback is used only when
     * bridge is null.
     */
    private String homeUrl() {
        String h = getSharedPreferences(PREFS, MODE_PRIVATE).getString("home", null);
        if (h != null) return h;
        return bridge != null ? bridge.getServerUrl() : "https://app-home.example/";
    }

    /** JS interface exposed to the web layer as LGNative. */
    private class NativeBridge {
        // Taken only from a page on the bridge's own origin or on a trusted https host.
        @JavascriptInterface public void setDomain(String json) {
            // The page check runs on the UI thread because WebView.getUrl must be called there.
            runOnUiThread(() -> { if (trustedPage(bridge.getWebView().getUrl())) saveDomain(json); });
        }
        @JavascriptInterface public String home() { return homeUrl(); }

        @JavascriptInterface public void playerPlay(final String whepUrl) {
            // The view is shown and placed before play starts, so the first frames have a visible
            // surface.
            safeUi("play", () -> { showPlayer(true); player.play(whepUrl); });
        }
        @JavascriptInterface public void playerSwitch(final String whepUrl) {
            // Unlike playerPlay, this runs directly on the JavaScript bridge thread.
            try { player.switchTo(whepUrl); }
            catch (Throwable e) { nativeFail("switch", e); }
        }
        @JavascriptInterface public void playerStop() {
            // The player is stopped at once on the calling thread; only hiding the view is posted
            // to the UI thread.
            try { player.stop(); } catch (Throwable ignored) {}
            safeUi("stop", () -> showPlayer(false));
        }
        @JavascriptInterface public void playerMute(boolean m) {
            try { player.setMuted(m); } catch (Throwable ignored) {}
        }
        @JavascriptInterface public void playerRect(final float x, final float y,
                final float w, final float h, final boolean vis) {
            // Posted to the UI thread; the rect is applied there.
            safeUi("rect", () -> {
                rect = new float[]{x, y, w, h};
                // The rect is stored even while the player is hidden, so the next showPlayer uses
                // the latest position.
                if (!playerShown) return;
                // Hidden when the web layer reports it not visible, except in PiP.
                playerView.setVisibility(vis || inPip ? View.VISIBLE : View.INVISIBLE);
                placePlayer();
            });
        }

        /**
         * Set from the JavaScript thread and read in onUserLeaveHint to decide on PiP.
         */
        @JavascriptInterface public void roomActive(boolean on) { roomActive = on; }

        @JavascriptInterface public int giftPlay(final String url, final float alpha,
                final boolean muted, final int maxMs) {
            // JavaBridge thread: wait up to 1 s for the overlay's result.
            final int[] out = {0};
            final CountDownLatch latch = new CountDownLatch(1);
            safeUi("gift", () -> {
                try { out[0] = gift.play(url, alpha, muted, maxMs); }
                finally { latch.countDown(); }
            });
            try { latch.await(1, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            return out[0];
        }
        @JavascriptInterface public void giftStop() {
            safeUi("giftStop", () -> gift.stop());
        }

        // Window flags are changed on the UI thread.
        @JavascriptInterface public void secure(final boolean on) {
            // Window flags are touched only when the requested state differs from the current one.
            runOnUiThread(() -> { if (on != secure) applySecure(on); });
        }
        @JavascriptInterface public boolean isSecure() { return secure; }
        @JavascriptInterface public void keepAwake(final boolean on) {
            runOnUiThread(() -> {
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }
        /**
         * A constant the web layer can check to learn which native interface version it is talking
         * to.
         */
        @JavascriptInterface public int playerVersion() { return 1; }
    }
}
