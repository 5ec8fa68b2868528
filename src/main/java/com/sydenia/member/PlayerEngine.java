package com.sydenia.member;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Native playback engine: a receive-only WHEP viewer on libwebrtc, rendering into a
 * SurfaceViewRenderer.
 *   • hard detach  — every Session owns its own PeerConnection + tracks + WHEP resource;
 *                    closing it disposes them and sends a DELETE to the WHEP Location.
 *   • make-before-break switching — a candidate session connects and gets its first decoded
 *                    frame, and only then is its video sink attached to the surface and the
 *                    old session closed.
 *   • watchdog — a candidate that delivers no frame within 12 s is dropped (switch_failed).
 *   • fit — decoded vw/vh feed a contain/cover decision for the surface.
 */
public final class PlayerEngine {

  public interface Listener {
    /** Emits {type:'state'|'stats'|'size'|'playing'|'switched'|'switch_failed'|'error', ...}. */
    void onEvent(JSONObject evt);
  }

  private final Context ctx;
  private final EglBase egl;
  /**
   * One thread owns cur, pending, gen and the session fields, and every change to them runs here
   * in submission order.
   */
  private final ExecutorService exec = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());

  private volatile Listener listener;

  private PeerConnectionFactory factory;
  private SurfaceViewRenderer view;
  private boolean viewInit;

  private Session cur;      // rendering into the surface
  private Session pending;  // switch candidate (no sink until it proves a frame)

  private int gen;
  private Runnable statTask;
  private int vw, vh;
  private String fit = "";
  private volatile boolean muted;

  public PlayerEngine(Context c) {
    ctx = c.getApplicationContext();
    egl = EglBase.create();
  }

  public void setListener(Listener l) { this.listener = l; }

  private void emit(String type, JSONObject extra) {
    Listener l = listener;
    if (l == null) return;
    try {
      if (extra == null) extra = new JSONObject();
      extra.put("type", type);
      l.onEvent(extra);
    } catch (Exception ignored) {}
  }

  private void ensureFactory() {
    if (factory != null) return;
    PeerConnectionFactory.initialize(
        PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions());
    // Hardware echo cancellation / noise suppression off: the engine is receive-only and
    // only plays the remote audio. Media usage, movie content type, stereo output.
    JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(ctx)
        .setUseHardwareAcousticEchoCanceler(false)
        .setUseHardwareNoiseSuppressor(false)
        .setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
            .build())
        .setUseStereoOutput(true)
        .createAudioDeviceModule();
    factory = PeerConnectionFactory.builder()
        .setAudioDeviceModule(adm)
        .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
        .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
        .createPeerConnectionFactory();
    adm.release(); // the factory holds its own reference
  }

  /**
   * Warm the libwebrtc factory + ADM off the UI thread ahead of the first stream.
   * Best-effort; ensureFactory() already lazy-inits if this hasn't run.
   */
  public void prewarm() {
    exec.execute(this::ensureFactory);
  }

  /** Attach the surface view. Subscribes to decoded-size changes once per view. */
  public void attach(final SurfaceViewRenderer sv) {
    // A different view (e.g. after the screen is recreated) is initialised too. Attaching the same
    // view again just keeps it.
    if (sv != view) viewInit = false;
    this.view = sv;
    if (!viewInit) {
      sv.init(egl.getEglBaseContext(), new RendererCommon.RendererEvents() {
        @Override public void onFirstFrameRendered() {}
        @Override public void onFrameResolutionChanged(final int w, final int h, final int rot) {
          // Rotation 90 or 270 swaps the axes. For example, 1280x720 at rot 90 is reported as
          // 720x1280.
          final int dw = (rot % 180 == 0) ? w : h, dh = (rot % 180 == 0) ? h : w;
          main.post(() -> { vw = dw; vh = dh; applyFit(); });
          try { emit("size", new JSONObject().put("w", dw).put("h", dh)); } catch (Exception ignored) {}
        }
      });
      // Hardware scaler off.
      sv.setEnableHardwareScaler(false);
      viewInit = true;
    }
  }

  /** Decide + apply contain/cover for the surface. Called when video size or layout changes. */
  void applyFit() {
    // Zero sizes would divide by zero or give a meaningless ratio, so fit waits for both the video
    // size and a laid-out view.
    if (view == null || vw == 0 || vh == 0 || view.getWidth() == 0) return;
    // Worked numbers: 1280x720 gives 1.78. A 1920x1080 view also gives 1.78, so the result is
    // cover. A 1080x2340 view gives 0.46, so the result is contain.
    float ar = vw / (float) vh;
    float vr = view.getWidth() / (float) Math.max(1, view.getHeight());
    // Cover is used only when the ratios differ by less than 0.12, so cropping stays small.
    String want = Math.abs(ar - vr) < 0.12f ? "cover" : "contain";
    // Skips reapplying the same scaling type. stop() resets fit to "" so the next stream applies
    // it again.
    if (want.equals(fit)) return;
    fit = want;
    view.setScalingType(want.equals("cover")
        ? RendererCommon.ScalingType.SCALE_ASPECT_FILL
        : RendererCommon.ScalingType.SCALE_ASPECT_FIT);
  }

  /** Open a fresh stream and render it as the current source (used on first connect). */
  public void play(final String whepUrl) {
    exec.execute(() -> {
      // The candidate is closed before the current session. Both are disposed and get a DELETE
      // before the new session opens.
      closeSession(pending); pending = null;
      closeSession(cur); cur = null;
      final Session s = new Session(++gen);
      cur = s;
      try {
        open(s, whepUrl, /*render*/true);
        startStats();
      } catch (Throwable t) {
        // Clears cur only if it still holds this session.
        if (cur == s) { closeSession(s); cur = null; }
        try { emit("error", new JSONObject().put("where", "play").put("message", String.valueOf(t.getMessage()))); }
        catch (Exception ignored) {}
      }
    });
  }

  /**
   * Make-before-break switch: open the candidate without attaching a sink, wait for its first
   * decoded frame, THEN swap the surface and dispose the old source. On failure the old source
   * keeps playing.
   */
  public void switchTo(final String whepUrl) {
    exec.execute(() -> {
      // With no current source there is nothing to keep, so this becomes a plain play(). That call
      // queues behind this task.
      if (cur == null) { play(whepUrl); return; }
      // A previous candidate is closed first. Its watchdog then finds pending != c.
      closeSession(pending);
      final Session c = new Session(++gen);
      pending = c;
      try {
        open(c, whepUrl, /*render*/false);
        // Watchdog: a candidate that never yields a frame is a failed candidate.
        main.postDelayed(() -> exec.execute(() -> {
          // Does nothing if the candidate was already promoted, or if a newer switchTo replaced
          // and closed it.
          if (pending == c && !c.firstFrame) {
            closeSession(c); pending = null;
            emit("switch_failed", null);
          }
        }), 12000);
      } catch (Throwable t) {
        if (pending == c) { closeSession(c); pending = null; }
        emit("switch_failed", null);
      }
    });
  }

  /** Hard-detach everything (surface + PeerConnection + tracks) and DELETE the WHEP resource. */
  public void stop() {
    exec.execute(() -> {
      stopStats();
      closeSession(pending); pending = null;
      closeSession(cur); cur = null;
      main.post(() -> {
        if (view != null) {
          view.clearImage();
        }
        vw = 0; vh = 0; fit = "";
      });
    });
  }

  /** Mute/unmute WebRTC audio without touching the PeerConnection (volume gate only). */
  public void setMuted(final boolean m) {
    // Stored before queuing, so audio tracks that arrive later read the current value.
    muted = m;
    exec.execute(() -> {
      Session s = cur;
      if (s != null && s.at != null) {
        // Only the current session is changed. A pending candidate stays at volume 0 until it is
        // promoted.
        try { s.at.setVolume(m ? 0.0 : 1.0); } catch (Throwable ignored) {}
      }
    });
  }

  // ── Internals ───────────────────────────────────────────────────────────

  private void open(final Session s, final String whepUrl, final boolean render) throws Exception {
    ensureFactory();
    PeerConnection.RTCConfiguration cfg =
        new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>());
    cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
    cfg.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
    // No ICE servers are configured, and candidates are gathered once, so gathering can reach
    // COMPLETE and the offer is sent non-trickle.
    cfg.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;

    PeerConnection pc = factory.createPeerConnection(cfg, new Obs(s, render));
    if (pc == null) throw new IllegalStateException("WebRTC gagal dibuat");
    s.pc = pc;
    pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
    pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));

    SessionDescription offer = sdp(true, pc, null);
    // sdp() routes a description of type OFFER to setLocalDescription.
    sdp(false, pc, offer); // local description → starts ICE gathering

    // Wait (bounded) for gathering to complete so the POST carries all candidates.
    long until = SystemClock.elapsedRealtime() + 1200;
    while (pc.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE
        && SystemClock.elapsedRealtime() < until) {
      Thread.sleep(40);
    }

    HttpURLConnection h = (HttpURLConnection) new URL(whepUrl).openConnection();
    h.setRequestMethod("POST");
    h.setConnectTimeout(8000);
    h.setReadTimeout(8000);
    h.setDoOutput(true);
    h.setRequestProperty("Content-Type", "application/sdp");
    try (OutputStream os = h.getOutputStream()) {
      os.write(pc.getLocalDescription().description.getBytes(StandardCharsets.UTF_8));
    }
    int code = h.getResponseCode();
    // Any status other than 200 or 201 throws, and the caller then closes the session.
    if (code != 200 && code != 201) { h.disconnect(); throw new IllegalStateException("whep " + code); }
    String location = h.getHeaderField("Location");
    if (location != null) {
      URL base = new URL(whepUrl);
      URL resolved = new URL(base, location);
      // Carry the request's query over to the resource URL when the Location has none.
      s.loc = resolved.getQuery() == null && base.getQuery() != null
          ? resolved + "?" + base.getQuery()
          : resolved.toString();
    }
    String answer;
    try (InputStream in = h.getInputStream()) { answer = read(in); } finally { h.disconnect(); }
    // An ANSWER type routes to setRemoteDescription.
    sdp(false, pc, new SessionDescription(SessionDescription.Type.ANSWER, answer));
  }

  /** First decoded frame arrived. Candidate → promote (the atomic switch). Cur → confirm alive. */
  private void firstFrame(final Session s) {
    final Session old = cur;
    // The first frame of the current session only confirms playback.
    if (s == old) { emit("playing", null); return; }
    // Everything runs on exec, so a candidate that was dropped or replaced before its frame task
    // ran is ignored here.
    if (s != pending) return; // already promoted or dropped (exec-serialised)
    // Promote first, then move the surface in one main-thread post: remove the old sink, add
    // the new one, then close the old session.
    cur = s; pending = null;
    // Apply mute/volume gate — candidates are kept inaudible until promoted.
    if (s.at != null) {
      // Promotion applies the stored mute state to the candidate's silent audio.
      try { s.at.setVolume(muted ? 0.0 : 1.0); } catch (Throwable ignored) {}
    }
    // A single main-thread post removes the old sink before adding the new one, so the surface is
    // never fed by two tracks at once.
    main.post(() -> {
      if (view != null) {
        if (old != null && old.vt != null) { try { old.vt.removeSink(view); } catch (Throwable ignored) {} }
        if (s.vt != null && s.pc != null) { try { s.vt.addSink(view); } catch (Throwable ignored) {} }
      }
      // This hop back to exec matters: closeSession posts to main and waits on a latch, so running
      // it here on main would make it wait up to 500 ms for a task queued behind itself.
      exec.execute(() -> closeSession(old));
    });
    emit("switched", null);
  }

  /** Dispose a session: detach its sink, close the PeerConnection, DELETE its WHEP resource. */
  private void closeSession(final Session s) {
    if (s == null) return;
    // Remove the surface sink on the main thread (bounded wait) before disposing.
    final SurfaceViewRenderer sv = view;
    final VideoTrack vtrk = s.vt;
    if (sv != null && vtrk != null) {
      final CountDownLatch done = new CountDownLatch(1);
      main.post(() -> {
        try { vtrk.removeSink(sv); } catch (Throwable ignored) {}
        done.countDown();
      });
      // The wait is bounded at 500 ms, so disposal proceeds even if main is busy or blocked.
      try { done.await(500, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
    }
    if (s.pc != null) { try { s.pc.dispose(); } catch (Throwable ignored) {} }
    // With these fields cleared, late onAddTrack tasks and pending main posts see pc == null and
    // do nothing.
    s.pc = null; s.vt = null; s.at = null;
    final String url = s.loc;
    if (url != null) {
      // The DELETE runs on its own thread so exec is not held by the network. Failures are
      // ignored.
      new Thread(() -> {
        try {
          HttpURLConnection dh = (HttpURLConnection) new URL(url).openConnection();
          dh.setRequestMethod("DELETE");
          dh.setConnectTimeout(4000);
          dh.getResponseCode();
          dh.disconnect();
        } catch (Exception ignored) {}
      }).start();
    }
  }

  private void startStats() {
    stopStats();
    statTask = new Runnable() {
      @Override public void run() {
        // cur is read on each tick, so after a switch the stats follow the new session.
        final Session s = cur;
        // Returns without rescheduling, so polling stops once there is no session until play()
        // starts it again.
        if (s == null || s.pc == null) return;
        s.pc.getStats(report -> {
          try {
            JSONObject out = new JSONObject();
            // If there are several inbound video entries, a later entry overwrites the keys of an
            // earlier one.
            for (RTCStats st : report.getStatsMap().values()) {
              if (!"inbound-rtp".equals(st.getType())) continue;
              Map<String, Object> m = st.getMembers();
              if (!"video".equals(m.get("kind"))) continue;
              String[] keys = {"packetsLost","packetsReceived","freezeCount","framesDropped",
                  "framesDecoded","jitterBufferDelay","jitterBufferEmittedCount",
                  "framesPerSecond","frameHeight","frameWidth","bytesReceived","totalFreezesDuration"};
              for (String k : keys) {
                Object v = m.get(k);
                // BigInteger counters are narrowed to long. Other numbers are sent as doubles.
                if (v instanceof BigInteger) out.put(k, ((BigInteger) v).longValue());
                else if (v instanceof Number) out.put(k, ((Number) v).doubleValue());
              }
              Object impl = m.get("decoderImplementation");
              if (impl != null) out.put("decoderImplementation", String.valueOf(impl));
            }
            emit("stats", out);
          } catch (Exception ignored) {}
        });
        // Reschedules itself every 2000 ms on main until stopStats removes it.
        main.postDelayed(this, 2000);
      }
    };
    main.postDelayed(statTask, 2000);
  }

  private void stopStats() {
    if (statTask != null) main.removeCallbacks(statTask);
    statTask = null;
  }

  // ── helpers ─────────────────────────────────────────────────────────────

  private static SessionDescription sdp(final boolean offer, final PeerConnection pc,
                                        final SessionDescription description) throws Exception {
    final SessionDescription[] out = new SessionDescription[1];
    final String[] err = new String[1];
    final CountDownLatch l = new CountDownLatch(1);
    SdpObserver o = new SdpObserver() {
      // Success and failure each count the latch down once, so await returns on either outcome.
      public void onCreateSuccess(SessionDescription d) { out[0] = d; l.countDown(); }
      public void onSetSuccess() { l.countDown(); }
      public void onCreateFailure(String e) { err[0] = e; l.countDown(); }
      public void onSetFailure(String e) { err[0] = e; l.countDown(); }
    };
    if (offer) {
      pc.createOffer(o, new MediaConstraints());
    } else if (description.type == SessionDescription.Type.OFFER) {
      pc.setLocalDescription(o, description);
    } else {
      pc.setRemoteDescription(o, description);
    }
    // Waits at most 8 s for libwebrtc to answer, then throws.
    if (!l.await(8, TimeUnit.SECONDS)) throw new IllegalStateException("WebRTC tidak merespons");
    if (err[0] != null) throw new IllegalStateException("SDP: " + err[0]);
    return out[0];
  }

  static String read(InputStream in) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[4096]; int n;
    while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
    return b.toString("UTF-8");
  }

  /** Full teardown: the engine takes no calls afterwards. */
  public void release() {
    stop();
    // Passing through exec and then main makes the view release run after stop()'s teardown and
    // clearImage.
    exec.execute(() -> main.post(() -> {
      main.removeCallbacksAndMessages(null); // e.g. a switch watchdog, which would hop to exec
      if (view != null && viewInit) {
        try { view.release(); } catch (Throwable ignored) {}
        viewInit = false;
      }
      // Factory and EGL go last on exec, behind any session close queued before; then exec ends.
      exec.execute(() -> { if (factory != null) factory.dispose(); factory = null; egl.release(); });
      exec.shutdown();
    }));
  }

  // ── per-source session ──────────────────────────────────────────────────

  /** Each source gets its own PeerConnection. */
  private final class Session {
    final int id;
    PeerConnection pc; VideoTrack vt; AudioTrack at; String loc;
    volatile boolean firstFrame; // written by a libwebrtc frame callback
    Session(int id) { this.id = id; }
  }

  private final class Obs implements PeerConnection.Observer {
    final Session s; final boolean render;
    Obs(Session s, boolean r) { this.s = s; this.render = r; }
    @Override public void onAddTrack(RtpReceiver r, MediaStream[] ss) {
      final MediaStreamTrack t = r.track();
      exec.execute(() -> {
        // Tracks for sessions that have been closed or superseded are dropped.
        if (s.pc == null || (s != cur && s != pending)) return;
        try {
          if (t instanceof VideoTrack) {
            s.vt = (VideoTrack) t;
            // Counting sink: flags the first decoded frame and reports it once.
            s.vt.addSink(new VideoSink() {
              @Override public void onFrame(VideoFrame f) {
                // Only the first frame is reported. Later frames return at once.
                if (s.firstFrame) return;
                s.firstFrame = true;
                // The frame callback runs on a libwebrtc thread, so promotion is handed to exec.
                exec.execute(() -> firstFrame(s));
              }
            });
            // The current session renders straight away; candidates (render=false) are
            // attached only on promotion.
            if (render && cur == s) {
              main.post(() -> {
                // Checked again on main, because the session may have been closed or demoted since
                // the post.
                if (view != null && cur == s && s.vt != null && s.pc != null) {
                  try { s.vt.addSink(view); } catch (Throwable ignored) {}
                }
              });
            }
          } else if (t instanceof AudioTrack) {
            s.at = (AudioTrack) t;
            // Candidates stay inaudible until promoted.
            s.at.setVolume((muted || !render) ? 0.0 : 1.0);
          }
        } catch (IllegalStateException ignored) {
          // Track calls can throw IllegalStateException. In that case this session keeps no
          // references to either track.
          s.vt = null; s.at = null;
        }
      });
    }
    @Override public void onConnectionChange(PeerConnection.PeerConnectionState st) {
      if (st == PeerConnection.PeerConnectionState.FAILED
          || st == PeerConnection.PeerConnectionState.DISCONNECTED) {
        // Only the current session reports its state.
        exec.execute(() -> {
          if (cur != s) return;
          try { emit("state", new JSONObject().put("state", st == PeerConnection.PeerConnectionState.FAILED ? "failed" : "disconnected")); }
          catch (Exception ignored) {}
        });
      } else if (st == PeerConnection.PeerConnectionState.CONNECTED) {
        exec.execute(() -> { if (cur == s) { try { emit("state", new JSONObject().put("state", "connected")); } catch (Exception ignored) {} } });
      }
    }
    @Override public void onSignalingChange(PeerConnection.SignalingState ss) {}
    @Override public void onIceConnectionReceivingChange(boolean b) {}
    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState is) {}
    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState gs) {}
    @Override public void onIceCandidate(IceCandidate c) {}
    @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
    @Override public void onAddStream(MediaStream st) {}
    @Override public void onRemoveStream(MediaStream st) {}
    @Override public void onDataChannel(DataChannel dc) {}
    @Override public void onRenegotiationNeeded() {}
  }
}
