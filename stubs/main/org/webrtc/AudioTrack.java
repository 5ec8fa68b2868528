// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// a remote audio track, played at the volume set here.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

  volatile double volume = 1.0;

  public void setVolume(double volume) { this.volume = volume; }
}
