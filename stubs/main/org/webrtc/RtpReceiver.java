// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// the receiving side of a transceiver, holding its remote track.
package org.webrtc;

public class RtpReceiver {

  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) { this.track = track; }

  public MediaStreamTrack track() { return track; }
}
