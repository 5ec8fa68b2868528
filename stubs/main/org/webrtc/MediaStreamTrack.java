// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// a media track of a PeerConnection.
package org.webrtc;

public class MediaStreamTrack {

  public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

  volatile boolean disposed;

  void dispose() { disposed = true; }
}
