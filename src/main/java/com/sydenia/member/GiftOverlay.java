/*
 * Plays gift animations as video on a transparent TextureView and reports to a Listener through
 * JSON events. play increments the token and stores a pending request, and start runs it once both
 * a pending URL and a Surface exist, from play or from onSurfaceTextureAvailable. MediaPlayer
 * callbacks compare the token they captured with the current one, so a replaced play is ignored.
 * finish fades the view out and emits gift_ended once per token, and the guard runnable ends a
 * play that stalls or runs too long.
 */
package com.sydenia.member;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.io.File;

import org.json.JSONObject;

/** Native gift-animation overlay: plays video on a transparent TextureView.
 *  Every play carries a token; every callback checks it. */
public final class GiftOverlay implements TextureView.SurfaceTextureListener {

  public interface Listener { void onEvent(JSONObject e); }

  private final TextureView view;
  private final AssetCache cache;
  private final Listener listener;
  /**
   * Incremented by play and stop; play returns it so the caller can match events to plays.
   */
  private int token = 0;
  private MediaPlayer mp;
  private Surface surface;
  private String pendingUrl;
  private float pendingAlpha = 0.7f;
  private boolean pendingMuted;
  /**
   * The token finish last ran for; -1 lets the first play, token 1, end normally.
   */
  private int ended = -1;
  /**
   * A single instance, so removeCallbacks(guard) cancels any earlier posting.
   */
  private final Runnable guard = () -> finish("timeout");

  public GiftOverlay(Context ctx, AssetCache cache, Listener listener) {
    this.cache = cache; this.listener = listener;
    view = new TextureView(ctx);
    view.setOpaque(false);
    view.setSurfaceTextureListener(this);
    view.setVisibility(View.GONE);
  }

  public View view() { return view; }

  private void emit(String type, int token, String state) {
    try { listener.onEvent(new JSONObject().put("type", type).put("token", token).put("state", state)); } catch (Exception ignored) {}
  }

  /** maxMs, when positive, replaces the media duration for the playback
   *  guard (capped at 16 s). */
  public int play(String url, float alpha, boolean muted, int maxMs) {
    // The previous player is released first, so it cannot keep drawing to the shared surface.
    stopNow();
    token++;
    pendingUrl = url; pendingAlpha = alpha; pendingMuted = muted;
    // Kept invisible until the prepared callback fades it in.
    view.setAlpha(0f); view.setVisibility(View.VISIBLE);
    // Without a surface, start runs later from onSurfaceTextureAvailable.
    if (surface != null) start(); // surface already alive
    view.removeCallbacks(guard);
    view.postDelayed(guard, 9000); // stall guard until prepared; re-armed after prepare
    // A null tag clears any limit left by an earlier play.
    view.setTag(maxMs > 0 ? Integer.valueOf(maxMs) : null); // carried for the prepare-time guard arm
    return token;
  }

  private void start() {
    if (pendingUrl == null || surface == null) return;
    // Cleared so that a later surface callback does not start the same play twice.
    String url = pendingUrl; pendingUrl = null;
    final int tkn = token;
    try {
      mp = new MediaPlayer();
      mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
      File f = cache.cached(url);
      // Plays the cached file if present; otherwise it streams the URL and caches it for the next
      // play.
      if (f != null) mp.setDataSource(f.getPath()); else { mp.setDataSource(url); cache.fetchAsync(url); }
      mp.setSurface(surface);
      mp.setVolume(pendingMuted ? 0f : 0.85f, pendingMuted ? 0f : 0.85f);
      mp.setOnPreparedListener(p -> {
        if (tkn != token) return;
        p.start();
        view.animate().alpha(pendingAlpha).setDuration(300).start();
        view.removeCallbacks(guard);
        Object tag = view.getTag();
        int maxMs = tag instanceof Integer ? (Integer) tag : 0;
        int dur = p.getDuration() > 0 ? p.getDuration() : 15000;
        // Guard delay examples: no maxMs and 5000 ms of video give 5300 ms, maxMs 20000 is capped
        // to 16300 ms, and an unknown duration gives 15300 ms.
        view.postDelayed(guard, Math.min(maxMs > 0 ? maxMs : dur, 16000) + 300);
        emit("gift_playing", tkn, null);
      });
      mp.setOnVideoSizeChangedListener((p, w, h) -> crop(w, h));
      mp.setOnCompletionListener(p -> { if (tkn == token) finish("ended"); });
      // Returning true marks the error handled, so MediaPlayer does not also call the completion
      // listener.
      mp.setOnErrorListener((p, a, b) -> { if (tkn == token) finish("error"); return true; });
      mp.prepareAsync();
    } catch (Exception e) { finish("error"); }
  }

  private void crop(int w, int h) {
    float vw = view.getWidth(), vh = view.getHeight();
    if (w <= 0 || h <= 0 || vw <= 0 || vh <= 0) return;
    // Center-crop: the larger factor fills the view. For a 1080x1920 view and 1280x720 video,
    // scale is about 2.667, giving factors of about 3.16 and 1.0, so the sides are cut off.
    float scale = Math.max(vw / w, vh / h);
    Matrix m = new Matrix();
    m.setScale(w * scale / vw, h * scale / vh, vw / 2, vh / 2);
    view.setTransform(m);
  }

  private void finish(String state) {
    if (ended == token) return; // each play ends only once
    ended = token;
    final int eventToken = token; // the play this ending belongs to, frozen
    view.removeCallbacks(guard);
    view.animate().alpha(0f).setDuration(300).withEndAction(() -> {
      // If another play began during the fade, its player and view are left alone.
      if (eventToken != token) return;
      stopNow(); view.setVisibility(View.GONE);
    }).start();
    // Sent at once, not after the fade, with how the play ended (ended, error or timeout).
    emit("gift_ended", eventToken, state);
  }

  /**
   * Incrementing the token makes pending callbacks and fade end actions ignore the old play; stop
   * emits no event.
   */
  public void stop() { token++; view.removeCallbacks(guard); stopNow(); view.setVisibility(View.GONE); }

  private void stopNow() { if (mp != null) { try { mp.reset(); mp.release(); } catch (Exception ignored) {} mp = null; } }

  @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { surface = new Surface(st); start(); }
  /**
   * The player is stopped before the surface it draws to is released; returning true lets the view
   * free the SurfaceTexture.
   */
  @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { stopNow(); if (surface != null) surface.release(); surface = null; return true; }
  @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
  @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
}
