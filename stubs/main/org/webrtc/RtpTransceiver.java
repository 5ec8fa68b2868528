// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// a transceiver's direction, as it is written in SDP.
package org.webrtc;

public class RtpTransceiver {

  public enum RtpTransceiverDirection {
    SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE;

    String sdp() { return name().toLowerCase().replace("_", ""); }
  }

  public static class RtpTransceiverInit {
    final RtpTransceiverDirection direction;

    public RtpTransceiverInit(RtpTransceiverDirection direction) { this.direction = direction; }
  }
}
