// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// a remote video track that delivers frames of its size to its sinks until it is disposed.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VideoTrack extends MediaStreamTrack {

  private static final ScheduledExecutorService DECODER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "decoder");
    t.setDaemon(true);
    return t;
  });

  final int width, height;
  volatile long framesDecoded;
  private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
  private final ScheduledFuture<?> frames;

  /** A track without a frame size (the answer carried none) decodes no frames. */
  VideoTrack(int width, int height) {
    this.width = width;
    this.height = height;
    // Frames here come from a timer every 40 ms, with the constructor's size and rotation 0, not
    // from media decoded off the network as in libwebrtc.
    frames = width <= 0 || height <= 0 ? null : DECODER.scheduleAtFixedRate(() -> {
      VideoFrame f = new VideoFrame(width, height, 0);
      framesDecoded++;
      for (VideoSink s : sinks) s.onFrame(f);
    }, 40, 40, TimeUnit.MILLISECONDS);
  }

  public void addSink(VideoSink sink) {
    if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    sinks.add(sink);
  }

  public void removeSink(VideoSink sink) { sinks.remove(sink); }

  @Override void dispose() {
    super.dispose();
    if (frames != null) frames.cancel(false);
    sinks.clear();
  }
}
