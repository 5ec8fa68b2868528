// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// a consumer of decoded frames.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
